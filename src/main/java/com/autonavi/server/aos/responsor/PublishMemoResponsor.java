/*
 * Response that adds a single Memo object to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Memo;

public class PublishMemoResponsor extends AosResponsor {

	public Memo memo;

}

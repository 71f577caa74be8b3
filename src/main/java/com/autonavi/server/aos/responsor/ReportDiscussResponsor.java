package com.autonavi.server.aos.responsor;

/**
 *	举报活动
 */
public class ReportDiscussResponsor extends AosResponsor {
}

/*
 * Response carrying contacts returned as Friendship entries. It can merge those contacts into a
 * caller-owned, phone-keyed map of NoticeItem invitations.
 */
package com.autonavi.server.aos.responsor;

import android.support.v4.util.SimpleArrayMap;

import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.notice.NoticeItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ContactsLookUpResponsor extends AosResponsor {
	/**
	 * 已经注册
	 */
	public ArrayList<Friendship> contacts;

	/**
	 * Mutates contactsInReLink in place and returns nothing. A null or empty contacts list leaves
	 * the map untouched.
	 */
	public void addContactsToList(
			LinkedHashMap<String, NoticeItem> contactsInReLink,
			SimpleArrayMap<String, Friendship> mapPaxWFriends) {
		if (contacts != null && contacts.size() > 0) {
			Iterator<Friendship> iterator = contacts.iterator();
			Friendship friendship = null;
			while (iterator.hasNext()) {
				friendship = iterator.next();
				// A contact is skipped when its phone number is already a key in either map.
				// Because each new entry is put before the next one is checked, a duplicate number
				// within contacts is added only once. New entries go to the end of the
				// LinkedHashMap's insertion order.
				if (contactsInReLink.containsKey(friendship.phone_number)
						|| mapPaxWFriends
								.containsKey(friendship.phone_number)) {
					continue;
				}
				NoticeItem invitation = new NoticeItem();
				invitation.profile = friendship;
				contactsInReLink.put(friendship.phone_number, invitation);
			}
		}
	}
}

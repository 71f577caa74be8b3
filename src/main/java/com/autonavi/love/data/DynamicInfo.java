package com.autonavi.love.data;

/**
 * Friendship subtype that adds no fields or behaviour of its own.
 */
public class DynamicInfo extends Friendship{
}

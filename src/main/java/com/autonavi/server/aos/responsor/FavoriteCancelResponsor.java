package com.autonavi.server.aos.responsor;

/**
 * 删除我常去的地点
 * 
 */
public class FavoriteCancelResponsor extends AosResponsor {
}

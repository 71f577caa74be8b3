/*
 * Icon description whose weight ScoreMapper computes from the id at construction; callers fill in
 * the other fields.
 */
package com.autonavi.love.data;

import com.autonavi.love.icon.ScoreMapper;

public class Icon {
    public int id;
    public int drawableId;
    public String name;
    public String group;
    public String image;
    public String map_image;
    public String detail_image;
    public String share_image;
    public int weight;

    public Icon(int id) {
        this.id = id;
        this.weight = ScoreMapper.getScore(id);
    }
}

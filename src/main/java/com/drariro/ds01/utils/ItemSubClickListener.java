/*
 * Callback for a click inside a list item, reporting the item, its position and sub-position.
 */
package com.drariro.ds01.utils;

/**
 * 子点击事件
 */
public interface ItemSubClickListener<T> {
    void onItemClick(T t, int position, int subPositon);
}

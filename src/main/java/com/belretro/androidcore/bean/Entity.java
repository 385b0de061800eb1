/*
 * Base for a table's row objects: a subclass writes its fields into ContentValues and builds an
 * instance from the Cursor's current row, while the id is kept here apart from those fields.
 */
package com.belretro.androidcore.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * 数据表实体基类
 *
 * @param <T>
 *            实体类型
 */
public abstract class Entity<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	// 数据表主键id，null表示尚未保存
	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * 除id外各字段的值（id由BaseDAO加入）
	 */
	public abstract ContentValues getContentValues();

	/**
	 * 由游标当前行生成实体
	 */
	public abstract T parse(Cursor cursor);
}

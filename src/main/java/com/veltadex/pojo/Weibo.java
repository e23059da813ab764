/*
 * Holds one stored weibo post. The constructor takes content, pubTime, sinaId and updateTime in
 * that order, which differs from the field order. weiboId is not set by the constructor and stays
 * null until setWeiboId is called.
 */
package com.veltadex.pojo;

/**
 * 省份账号的微博（weibo表）
 */
public class Weibo {
	private Integer id;
	private String weiboId;
	private String sinaId;
	private String content;
	private String pubTime;
	private String updateTime;

	public Weibo(Integer id, String content, String pubTime, String sinaId, String updateTime) {
		this.id = id;
		this.content = content;
		this.pubTime = pubTime;
		this.sinaId = sinaId;
		this.updateTime = updateTime;
	}

	public Integer getId() {
		return id;
	}

	public String getWeiboId() {
		return weiboId;
	}

	public void setWeiboId(String weiboId) {
		this.weiboId = weiboId;
	}

	public String getSinaId() {
		return sinaId;
	}

	public String getContent() {
		return content;
	}

	public String getPubTime() {
		return pubTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}
}

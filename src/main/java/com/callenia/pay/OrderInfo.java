package com.callenia.pay;

import java.util.HashMap;

/**
 * Parsed "key=value|key=value" order string; keys that are absent give "" or 0.
 */
public class OrderInfo {
	/**
	 * pre process order info to obtain parameters
	 */
	private int agent, moneyType,gold, gem, gid, price, uid;
	private int payType, cpayType, money;
	private String orderNum, body, subject, channel, extraOrderInfo,
			channelName, version, rawOrder;

	public OrderInfo(String order) {
		this.rawOrder = order;

		// entries are "key=value" separated by '|'
		String[] split = order.split("\\|");
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < split.length; i++) {
			// Limit 2 keeps any '=' inside a value.
			String[] splitStr = split[i].split("=", 2);
			// A key that appears twice keeps its last value.
			map.put(splitStr[0], splitStr[1]);
		}

		orderNum = parseStringParam("orderNum", map);
		subject = parseStringParam("subject", map);
		body = parseStringParam("body", map);
		uid = parseIntParam("uid", map);
		gid = parseIntParam("gid", map);
		payType = parseIntParam("payType", map);
		money = parseIntParam("money", map);
		moneyType = parseIntParam("moneyType", map);
		gold = parseIntParam("gold", map);
		gem = parseIntParam("gem", map);
		version = parseStringParam("v", map);
		price = parseIntParam("p", map);
		channel = parseStringParam("c", map);
		channelName = parseStringParam("cn", map);
		extraOrderInfo = parseStringParam("extraOrderInfo", map);
		cpayType = parseIntParam("cpayType", map);
		agent = parseIntParam("agent", map);
	}

	/**
	 * Returns 0 when the key is absent or not an integer, so a value that is really 0 looks the
	 * same as a missing one.
	 */
	private int parseIntParam(String param, HashMap<String, String> map) {
		int result = 0;
		String strRet = map.get(param);
		if (null != strRet) {
			try {
				result = Integer.valueOf(strRet);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Never returns null, so callers may call length() directly.
	 */
	private String parseStringParam(String param, HashMap<String, String> map) {
		String result = "";
		String strRet = map.get(param);
		if (null != strRet) {
			return strRet;
		}
		return result;
	}

	public String getRawOrder() {
		return rawOrder;
	}

	public void setRawOrder(String rawOrder) {
		this.rawOrder = rawOrder;
	}

	/**
	 * @param buf
	 * @param value
	 */
	public void appendParam(StringBuffer buf, String key, String value) {
		// Leaves out null or empty values; the int overload always appends.
		if (value != null && value.length() > 0)
			buf.append("&").append(key).append("=").append(value);
	}

	/**
	 * @param buf
	 * @param value
	 */
	public void appendParam(StringBuffer buf, String key, int value) {
		// Each pair starts with '&', so the buffer starts with '&' unless the caller removes it.
		buf.append("&").append(key).append("=").append(value);
	}

	/**
	 * @return the uid
	 */
	public int getUid() {
		return uid;
	}

	/**
	 * @param uid
	 *            the uid to set
	 */
	public void setUid(int uid) {
		this.uid = uid;
	}

	/**
	 * @return the channelName
	 */
	public String getChannelName() {
		return channelName;
	}

	/**
	 * @param channelName
	 *            the channelName to set
	 */
	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the gid
	 */
	public int getGid() {
		return gid;
	}

	/**
	 * @param gid
	 *            the gid to set
	 */
	public void setGid(int gid) {
		this.gid = gid;
	}

	/**
	 * @return the gold
	 */
	public int getGold() {
		return gold;
	}

	/**
	 * @param gold
	 *            the gold to set
	 */
	public void setGold(int gold) {
		this.gold = gold;
	}

	/**
	 * @return the price
	 */
	public int getPrice() {
		return price;
	}

	/**
	 * @param p
	 *            the price to set
	 */
	public void setPrice(int p) {
		this.price = p;
	}

	/**
	 * @return the orderNum
	 */
	public String getOrderNum() {
		return orderNum;
	}

	/**
	 * @param orderNum
	 *            the orderNum to set
	 */
	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	/**
	 * @return the body
	 */
	public String getBody() {
		return body;
	}

	/**
	 * @param body
	 *            the body to set
	 */
	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject
	 *            the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return the channel
	 */
	public String getChannel() {
		return channel;
	}

	/**
	 * @param c
	 *            the channel to set
	 */
	public void setChannel(String c) {
		this.channel = c;
	}

	/**
	 * @return the extraOrderInfo
	 */
	public String getExtraOrderInfo() {
		return extraOrderInfo;
	}

	/**
	 * @param extraOrderInfo
	 *            the extraOrderInfo to set
	 */
	public void setExtraOrderInfo(String extraOrderInfo) {
		this.extraOrderInfo = extraOrderInfo;
	}

	/**
	 * @return the moneyType
	 */
	public int getMoneyType() {
		return moneyType;
	}

	/**
	 * @param moneyType
	 *            the moneyType to set
	 */
	public void setMoneyType(int moneyType) {
		this.moneyType = moneyType;
	}

	/**
	 * @return the gem
	 */
	public int getGem() {
		return gem;
	}

	/**
	 * @param gem
	 *            the gem to set
	 */
	public void setGem(int gem) {
		this.gem = gem;
	}

	/**
	 * @return the payType
	 */
	public int getPayType() {
		return payType;
	}

	/**
	 * @param type
	 *            the payType to set
	 */
	public void setPayType(int type) {
		this.payType = type;
	}

	/**
	 * @return the money
	 */
	public int getMoney() {
		return money;
	}

	/**
	 * @param money
	 *            the money to set
	 */
	public void setMoney(int money) {
		this.money = money;
	}

	/**
	 * Does the same as setPayType.
	 */
	public void setPayTypeRaw(int payType) {
		this.payType = payType;
	}

	/**
	 * @return the cpayType
	 */
	public int getCpayType() {
		return cpayType;
	}

	/**
	 * @return the agent
	 */
	public int getAgent() {
		return agent;
	}
}

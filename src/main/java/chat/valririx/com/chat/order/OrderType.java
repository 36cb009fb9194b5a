/*
 * Enumerates the kinds of balance movement an order can record, from trades and transfers to
 * deposits, withdrawals, fee refunds, flash exchanges and platform prizes, plus an UNRECOGNIZED
 * constant.
 */
package chat.valririx.com.chat.order;

public enum OrderType {
  /**
   * 买
   */
  BUY("BUY"),
  /**
   * 卖
   */
  SELL("SELL"),
  /**
   * 转账入
   */
  TRANSFER_IN("TRANSFER_IN"),
  /**
   * 转账出
   */
  TRANSFER_OUT("TRANSFER_OUT"),
  /**
   * 充值
   */
  DEPOSIT_COIN("DEPOSIT_COIN"),
  /**
   * 提币
   */
  WITHDRAW_COIN("WITHDRAW_COIN"),
  /**
   * 退资金费用
   */
  REFUND_FEE("REFUND_FEE"),
  /**
   * 同链转入
   */
  CHAIN_TRANSFER_IN("CHAIN_TRANSFER_IN"),
  /**
   * 同链转出
   */
  CHAIN_TRANSFER_OUT("CHAIN_TRANSFER_OUT"),
  /**
   * 闪电兑换
   */
  FLASH_EXCHANGE("FLASH_EXCHANGE"),
  /**
   * 未知
   */
  UNRECOGNIZED("UNRECOGNIZED"),
  /** 平台奖励 */
  PLATFORM_PRIZE("PLATFORM_PRIZE");

  /**
   * Set only by the constructor; for every constant shown it is the same string as the constant's
   * own name.
   */
  public String code;

  OrderType(String code){
    this.code = code;
  }
}

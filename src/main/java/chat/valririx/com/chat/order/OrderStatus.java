package chat.valririx.com.chat.order;

/**
 * Result states of an order; the CONFIRM_VIP and CANCEL_VIP values are separate from CONFIRM and
 * CANCEL.
 */
public enum OrderStatus {
  SUCC,
  FAIL,
  /**
   * 未完成
   */
  UNCOMPLETE,
  CANCEL,
  CANCEL_EXPIRED,
  CANCEL_CHANNEL_MAINTENANCE,
  /**
   * 确认
   */
  CONFIRM,
  /**
   * 分装
   */
  PACKING,
  /**
   * 过期
   */
  EXPIRED,
  /**
   * 已退款
   */
  REFUNDED,
  /**
   * 处理中
   */
  PROCESSING,
  /**
   * 延期
   */
  DELAYED,
  /**
   * 拒绝
   */
  REJECTED,
  /**
   * 若 vip 制 此标
   */
  CONFIRM_VIP,
  /**
   * 若 vip 制 此标
   */
  CANCEL_VIP,
}

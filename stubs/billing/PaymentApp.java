/*
 * Stand-in for the payment app (Alipay / WeChat Pay) that the game's payment channel hands an order
 * to. No payment service can be reached here, so every order comes back unpaid unless a test's own
 * call sets paid.
 */
package billing;

public final class PaymentApp {
    private static boolean paid = false;

    /**
     * Returns whether the payment app reports the order paid.
     */
    public static synchronized boolean pay(int payType, String orderId, String orderInfo) {
        System.out.println("payment app: order " + orderId + " (pay type " + payType + ") " + (paid ? "paid" : "unpaid"));
        return paid;
    }

    public static synchronized void setPaid(boolean value) {
        paid = value;
    }
}

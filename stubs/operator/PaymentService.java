package operator;

/**
 * Stand-in for the operator's payment service, which is not rebuilt here. It answers unpaid:
 * every order throws, so the game shows its failure screen. Only a test's own call to setPaid
 * switches it to paid.
 */
public final class PaymentService {

    private static boolean paid = false;

    private PaymentService() {
    }

    public static void setPaid(boolean value) {
        paid = value;
    }

    public static void pay(String code, int price) throws Exception {
        if (!paid) {
            throw new Exception("payment refused: " + code + " for " + price);
        }
    }
}

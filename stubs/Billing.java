/**
 * Stand-in for the phone's paid-offer (SMS billing) service, which cannot be had here. It takes no
 * payment and answers every offer unpaid; only a test may set {@link #paid}.
 */
public class Billing {
    public static boolean paid;

    /** Asks the player to pay for an offer; true only when it was paid. */
    public static boolean pay(int offer) {
        return paid;
    }
}

package com.ralverix.townextend.spins;

/**
 * Cronograma unico de la tirada de giros. Cliente y servidor usan estos mismos
 * valores: el reel, la entrega de cada premio y los bloqueos de spin.
 */
public final class SpinTiming {
    private SpinTiming() {}

    /** Ms desde el inicio del reel en que para cada cilindro. Escalera +800 ms. */
    public static final long STOP_1 = 1150;
    public static final long STOP_2 = 1950;
    public static final long STOP_3 = 2750;

    /** Alargue del reel cuando se arma una tension. */
    public static final long TENSION_EXTRA = 900;

    /** Pulso visual de la linea de pago. */
    public static final long PAYLINE_PULSE = 650;

    /** Ms desde el popup en que cada carta empieza a volverse (reveal). */
    public static final long[] REVEAL_AT = {250, 950, 1650};
    /** Duracion de la voltereta de cada carta. */
    public static final long REVEAL_MS = 550;

    /** Margen tras empezar el reveal de una carta antes de entregar su premio. */
    private static final long POPUP_DELAY_AFTER_REVEAL = 400;

    private static long spinStart(boolean tension) {
        // The reel starts after the payline pulse: at 650 ms, or 1550 ms with tension.
        return PAYLINE_PULSE + (tension ? TENSION_EXTRA : 0);
    }

    private static long landingLast(boolean tension) {
        return spinStart(tension) + STOP_3;
    }

    /** Momento en que para el ultimo cilindro = todo el reel parado. */
    public static long popupAt(boolean tension) {
        // Without tension 650 + 2750 = 3400 ms; with tension 4300 ms.
        return landingLast(tension);
    }

    /** Delay (ms) hasta entregar el premio de la carta {@code slot} tras el inicio de la animacion. */
    public static long rewardAt(boolean tension, int slot) {
        // Out-of-range slots clamp to the first or last card.
        int s = Math.max(0, Math.min(REVEAL_AT.length - 1, slot));
        // Without tension, slot 0 = 3400 + 250 + 400 = 4050 ms and slot 2 = 5450 ms.
        return popupAt(tension) + REVEAL_AT[s] + POPUP_DELAY_AFTER_REVEAL;
    }

    /** Ticks (20/s) hasta entregar el premio de la carta {@code slot}. */
    public static int rewardTicks(boolean tension, int slot) {
        // 50 ms per tick, rounded, at least 1: 4050 ms gives 81 ticks.
        return (int) Math.max(1, Math.round(rewardAt(tension, slot) / 50.0));
    }

    /** Bloqueo de spins en el servidor: el premio de la ULTIMA carta + lectura. */
    public static long spinLockMs(boolean tension) {
        // Without tension 5450 + 3000 = 8450 ms, so the server lock outlasts the client unlock at
        // 5700 ms.
        return rewardAt(tension, REVEAL_AT.length - 1) + 3000;
    }

    /** Desbloqueo en el cliente, poco despues del premio de la ultima carta. */
    public static long clientUnlockMs(boolean tension) {
        return rewardAt(tension, REVEAL_AT.length - 1) + 250;
    }
}

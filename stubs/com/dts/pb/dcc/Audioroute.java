/*
 * Stand-in for the DTS Headphone:X SDK's route messages (com.dts.pb.dcc), part of a device SDK
 * that is not to be had here. Only the members the app calls.
 */
package com.dts.pb.dcc;

public final class Audioroute {
    private Audioroute() {
    }

    /** Audio routes by number: 1 speaker, 2 headphone jack, 3 Bluetooth, 10 any other. */
    public enum AudioRoute {
        SPEAKER(1),
        HEADPHONE_JACK(2),
        BLUETOOTH(3),
        OTHER(10);

        private final int number;

        AudioRoute(int number) {
            this.number = number;
        }

        /** The route with this number, or null for a number no route has. */
        public static AudioRoute valueOf(int number) {
            for (AudioRoute route : values()) {
                if (route.number == number) {
                    return route;
                }
            }
            return null;
        }
    }
}

// Stand-in for an analytics service, which this project does not rebuild: events go nowhere.
package com.Jalbetro.bestsongs;

final class Analytics {

    static void logEvent(String category, String action, String label) {
    }
}

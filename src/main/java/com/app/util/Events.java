/*
 * Mutable event objects posted on the bus: FullScreen carries the player's fullscreen flag and
 * PortraitPlayerMode its portrait flag, both false until set.
 */
package com.app.util;

public class Events {

    public static class FullScreen {
        private boolean fullScreen;

        public boolean isFullScreen() {
            return fullScreen;
        }

        public void setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
        }
    }

    public static class PortraitPlayerMode {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}

/*
 * Names every hotkey command the app can send to the player, each enum constant tied to the VLC
 * hotkey string it triggers. VlcRemote.sendCommand takes a constant and passes only getHotkey() on
 * to sendKey. So the constant's Java name is what the app uses, and the string is what reaches the
 * player. The outer class has a private constructor and only serves as a namespace for the enum.
 */
package com.eldenex.java.player;

/**
 * The player's hotkey commands.
 */
public final class PlayerCommands {

    private PlayerCommands() {
    }

    /**
     * Each command carries the name of the VLC hotkey it stands for, without the "key-" prefix
     * that VLC's command=key adds itself.
     */
    public enum CommandNames {
        aspectRatio("aspect-ratio"),
        audioTrack("audio-track"),
        audioDelayDown("audiodelay-down"),
        audioDelayUp("audiodelay-up"),
        audioDeviceCycle("audiodevice-cycle"),
        chapterNext("chapter-next"),
        chapterPrev("chapter-prev"),
        crop("crop"),
        cropBottom("crop-bottom"),
        cropLeft("crop-left"),
        cropRight("crop-right"),
        cropTop("crop-top"),
        decrScaleFactor("decr-scalefactor"),
        deinterlace("deinterlace"),
        discMenu("disc-menu"),
        faster("faster"),
        frameNext("frame-next"),
        incrScaleFactor("incr-scalefactor"),
        intfShow("intf-show"),
        /**
         * The jumpBack constants carry names with "-" and the jumpForward ones names with "+", so
         * the sign inside the hotkey string sets the direction of the jump.
         */
        jumpBackExtraShort("jump-extrashort"),
        jumpBackShort("jump-short"),
        jumpBackMedium("jump-medium"),
        jumpBackLong("jump-long"),
        jumpForwardExtraShort("jump+extrashort"),
        jumpForwardShort("jump+short"),
        jumpForwardMedium("jump+medium"),
        jumpForwardLong("jump+long"),
        loop("loop"),
        menuDown("menu-down"),
        menuLeft("menu-left"),
        menuOff("menu-off"),
        menuOn("menu-on"),
        menuRight("menu-right"),
        menuSelect("menu-select"),
        menuUp("menu-up"),
        navActivate("nav-activate"),
        navDown("nav-down"),
        navLeft("nav-left"),
        navRight("nav-right"),
        navUp("nav-up"),
        quit("quit"),
        rateFasterFine("rate-faster-fine"),
        rateNormal("rate-normal"),
        rateSlowerFine("rate-slower-fine"),
        record("record"),
        slower("slower"),
        snapshot("snapshot"),
        subDelayDown("subdelay-down"),
        subDelayUp("subdelay-up"),
        subPosDown("subpos-down"),
        subPosUp("subpos-up"),
        subtitleTrack("subtitle-track"),
        toggleAutoscale("toggle-autoscale"),
        uncropBottom("uncrop-bottom"),
        uncropLeft("uncrop-left"),
        uncropRight("uncrop-right"),
        uncropTop("uncrop-top"),
        unzoom("unzoom"),
        zoom("zoom"),
        zoomDouble("zoom-double"),
        zoomHalf("zoom-half"),
        zoomOriginal("zoom-original"),
        zoomQuarter("zoom-quarter");

        /**
         * Fixed per constant when it is declared and never changed. Adding a command means adding
         * one constant with its hotkey string, and nothing else here.
         */
        private final String hotkey;

        CommandNames(final String hotkey) {
            this.hotkey = hotkey;
        }

        public String getHotkey() {
            return hotkey;
        }
    }
}

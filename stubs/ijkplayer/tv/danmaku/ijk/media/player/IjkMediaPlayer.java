// Stand-in for tv.danmaku.ijk.media.player.IjkMediaPlayer (ijkplayer library): there is no native player to
// load, because ijkplayer.IjkVideoView plays through Android's MediaPlayer.
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer {
    public static void loadLibrariesOnce(Object libraryLoader) {
    }

    public static void native_profileBegin(String libraryName) {
    }
}

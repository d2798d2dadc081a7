/*
 * Drives the music and video players end to end through Main, in the emulator that Phone starts.
 * Each test builds a folder of media files and opens it in the files list. It then selects a file
 * with the list's select command and feeds keys or taps to the player while polling the player's
 * state. All tests share one started program, so each works in its own folder, which Phone.folder
 * empties first. State 400 is the MMAPI STARTED state, and media times are in microseconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayerTest {

    /** A silent 8 kHz mono 16-bit WAV: 16000 bytes a second. */
    static void wav(File file, int seconds) throws Exception {
        // At 8000 frames a second of 2 bytes each, the data is 16000 bytes a second. The stream
        // length is given in frames, so a 1 s file is 8000 frames and reports a duration of
        // 1000000.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        byte[] data = new byte[16000 * seconds];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, 8000L * seconds),
                AudioFileFormat.Type.WAVE, file);
    }

    /**
     * Opens the folder with the file already selected and fires select, as the list would. The
     * wait also checks the file name, because main.musicPlayer may still hold a started player on
     * another file.
     */
    private static MusicPlayer play(Main main, File dir, String name) throws Exception {
        main.commandAction(SelectionCanvas.selectCommand, Phone.open(dir, name));
        Phone.waitUntil("player started", () -> main.musicPlayer != null && main.musicPlayer.player != null
                && main.musicPlayer.getFileName().equals(name) && main.musicPlayer.player.getState() == 400);
        return main.musicPlayer;
    }

    @Test
    public void musicPlaysTheFileThenTheNextOneOfTheFolder() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "songs");
        wav(new File(dir, "one.wav"), 1);
        wav(new File(dir, "two.wav"), 1);
        // Opens the list without a selection only to learn the order in which it shows the two
        // files. Entry 0 is the parent link, so entries 1 and 2 are the files.
        SelectionCanvas list = Phone.open(dir, null);
        String first = list.getEntryText(1), second = list.getEntryText(2);
        wav(new File(dir, second), 30); // no end of media while the keys are tried
        // The first file lasts 1 s, so its end of media alone must move the player on to the
        // second file.
        MusicPlayer player = play(main, dir, first);
        Phone.waitShown(player.canvas);
        assertEquals(1000000, player.player.getDuration());
        Phone.waitUntil("next file plays", () -> player.getFileName().equals(second) && player.player.getState() == 400);
        // By the assertions, -10 rewinds to 0 and leaves the player not started, and -5 starts it
        // again.
        player.handleKey(-10);
        assertEquals(0, player.player.getMediaTime());
        assertTrue(player.player.getState() != 400);
        player.handleKey(-5);
        assertEquals(400, player.player.getState());
        player.handleKey(-2); // the last file again: pauses it, and the screen goes on drawing
        Phone.waitUntil("paused and drawn", () -> player.player.getState() != 400
                && !(Boolean) Phone.field(player.canvas, PlayerCanvas.class, "stopped"));
        player.handleKey(-1);
        Phone.waitUntil("previous file plays", () -> player.getFileName().equals(first) && player.player.getState() == 400);
        // -7 closes the player and brings back the files list.
        player.handleKey(-7);
        Phone.waitShown(main.filesList);
    }

    @Test
    public void cutMarksOpenTheCutFormWithTheirRange() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "cut");
        wav(new File(dir, "long.wav"), 60);
        MusicPlayer player = play(main, dir, "long.wav");
        // Between 55 and 57, which set cutFrom and cutTo, the two -4 presses must move playback at
        // least 19 s, as asserted below. Then 56 opens the cutter's form.
        player.handleKey(-4);
        player.handleKey(55);
        player.handleKey(-4);
        player.handleKey(-4);
        player.handleKey(57);
        // The file length includes the WAV header. Integer division drops it while it is under 60
        // bytes: 960000 data bytes plus the header, divided by 60, still gives 16000.
        long bytesPerSecond = new File(dir, "long.wav").length() / 60;
        player.handleKey(56);
        Phone.waitShown(main.fileCutter.cutForm);
        // The fields hold kilobytes, computed as whole seconds times bytes a second over 1024. For
        // a cutFrom of 10500000 that is 10 × 16000 / 1024 = 156.
        assertEquals(player.cutFrom / 1000000 * bytesPerSecond / 1024, Long.parseLong(main.fileCutter.startField.getString()));
        assertEquals(player.cutTo / 1000000 * bytesPerSecond / 1024, Long.parseLong(main.fileCutter.endField.getString()));
        assertTrue(player.cutTo - player.cutFrom >= 19000000);
        player.handleKey(-5);
        assertEquals(400, player.player.getState());
    }

    @Test
    public void soundSettingsSetVolumeAndSpeed() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "settings");
        wav(new File(dir, "s.wav"), 30);
        MusicPlayer player = play(main, dir, "s.wav");
        // Key 48 opens a form whose first gauge sets the volume and whose second sets the rate.
        player.handleKey(48);
        Form form = Phone.waitFor(Form.class);
        ((Gauge) form.get(0)).setValue(40);
        ((Gauge) form.get(1)).setValue(150);
        player.commandAction(player.okCommand, form);
        assertEquals(40, ((VolumeControl) player.player.getControl("VolumeControl")).getLevel());
        // MMAPI rates are in milli-percent, so the gauge's 150 becomes 150000, one and a half
        // times normal speed.
        assertEquals(150000, ((RateControl) player.player.getControl("RateControl")).getRate());
        player.handleKey(-7);
    }

    @Test
    public void videoPlaysZoomsAndClosesToTheList() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.E, "video");
        // The file is 4000 zero bytes. The test relies on the player still advancing, and the wait
        // below needs media time past 100000, which is 0.1 s.
        Files.write(new File(dir, "clip.3gp").toPath(), new byte[4000]);
        main.commandAction(SelectionCanvas.selectCommand, Phone.open(dir, "clip.3gp"));
        VideoPlayer video = main.videoPlayer;
        Phone.waitShown(video.canvas);
        Phone.waitUntil("time moves", () -> video.player != null && video.player.getMediaTime() > 100000);
        int width = video.videoControl.getDisplayWidth();
        // -1 doubles the display width and -2 brings it back.
        video.handleKey(-1);
        assertEquals(2 * width, video.videoControl.getDisplayWidth());
        video.handleKey(-2);
        assertEquals(width, video.videoControl.getDisplayWidth());
        // 60000000 microseconds is 60 s, shown as minutes and seconds.
        assertEquals("01:00", VideoPlayer.formatTime(60000000));
        Phone.tap(video.canvas.getWidth() - 2, 2); // the close icon
        Phone.waitShown(main.filesList);
        // Closing must not end the MIDlet: Main is still the current MIDlet.
        assertTrue(MIDletBridge.getCurrentMIDlet() == main);

        Files.write(new File(dir, "gone.3gp").toPath(), new byte[10]);
        SelectionCanvas list = Phone.open(dir, "gone.3gp");
        // The file is deleted after the list shows it and before select, so the entry exists but
        // the file does not.
        new File(dir, "gone.3gp").delete(); // the player cannot be made
        main.commandAction(SelectionCanvas.selectCommand, list);
        Phone.waitFor(CloseableMessage.class);
        // -7 closes that player, and the wait checks that its playback thread ends and does not
        // stay alive.
        main.videoPlayer.handleKey(-7);
        Phone.waitUntil("playback loop ended", () -> !main.videoPlayer.thread.isAlive());
    }

    @Test
    public void playerButtonsAndTheListsBarAnswerTapsOnTheirOwnPlaces() throws Exception {
        Main main = Phone.start();
        File dir = Phone.folder(Phone.C, "taps");
        wav(new File(dir, "t.wav"), 30);
        MusicPlayer player = play(main, dir, "t.wav");
        Phone.waitShown(player.canvas);
        // tap() sends a press and a release with pauses, so the check sees whatever screen the
        // button left current.
        Phone.tap(150, 160); // a button below the minimize icon
        assertTrue(Phone.current() == player.canvas);
        // -6 shows the files list while the player goes on. Per the taps below, the list's bottom
        // bar then carries a link back to the player.
        player.handleKey(-6);
        Phone.waitShown(main.filesList);
        Phone.tap(170, 214); // the bar beside the player's link
        Phone.tap(40, 214); // the link
        Phone.waitShown(player.canvas);
        player.handleKey(-7);
    }
}

/*
 * Plays a list of audio files one after another on its own thread, converting each to 16-bit
 * signed little-endian PCM and writing it to a SourceDataLine in 4096-byte chunks. Control methods
 * called from other threads change volatile flags that run and playStream poll: playing gates
 * writing, running ends both loops, and repeat restarts the list after its last file. Files must
 * be added before startPlayback, because run returns at once when the list is empty. Volume is
 * kept on a 0 to 100 scale and mapped to the line's master gain in decibels.
 */
package com.torberel.client;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

public class SoundPlayer extends Thread {

    /**
     * Absolute path strings; addFile, removeFile and the lookup in run synchronize on this list.
     */
    private ArrayList files = new ArrayList();
    private volatile boolean playing = false;
    private volatile SourceDataLine line;
    private AudioInputStream stream;
    private volatile int currentIndex;
    private volatile boolean repeat = false;
    /**
     * Lets the outer loop in run make its first pass even when repeat is false.
     */
    private boolean firstRun = true;
    /**
     * When cleared, playStream ends the current file and run skips the rest of the list, then
     * starts again from the first file if running is still set.
     */
    private volatile boolean trackActive = true;
    private volatile boolean running = true;
    private volatile int volume = 100;
    private volatile boolean muted = false;
    private volatile boolean paused = false;
    /**
     * Line class looked up once by openLine and shared by all instances.
     */
    static Class sourceDataLineClass;


    public SoundPlayer() {
    }

    /**
     * The first call starts the thread; while it is alive, later calls toggle pause, so calling
     * this during playback pauses it.
     */
    public void startPlayback(){
        if(!this.isAlive()){
            playing = true;
            this.start();
        }else{
            this.togglePause();
        }
    }

    /**
     * Muting keeps the stored volume. setVolume applies either -50 dB or the gain for that volume,
     * but only while playing with an open line; otherwise the change applies when playback resumes
     * or the next file starts.
     */
    public boolean toggleMute(){
        if(muted){
            muted = false;
            setVolume(volume);
        }else{
            muted = true;
            setVolume(volume);
        }
        return muted;
    }

    public boolean isMuted(){
        return muted;
    }


    public boolean isPlaying(){
        return playing;
    }

    /**
     * Will pause or resume playback of the stream
     */
    public void togglePause(){
        // Has no effect before the first file has opened a line.
        if(line == null) return;
        if(!paused){
            // Clearing playing stops the write loop in playStream, and its outer loop idles in 100
            // ms waits until resumed.
            playing = false;
            line.stop();
            paused = true;
        }else{
            // playing is set before setVolume because setVolume only touches the line while
            // playing is true.
            playing = true;
            setVolume(volume);
            line.start();
            paused = false;
        }
    }


    public int getVolume() {
        return volume;
    }

    /**
     * The unclamped value is stored, but the gain uses a copy clamped to 0..100. With integer
     * division, gain = -(50 - volume/2): 100 gives 0 dB, 25 gives -(50-12) = -38 dB, and 0 gives
     * -50 dB, the same as mute. While paused or before a line exists, only the value is stored.
     */
    public void setVolume(int volume) {
        if(playing && line != null){
            FloatControl volCtrl = (FloatControl)line.getControl(FloatControl.Type.MASTER_GAIN);
            float gain;
            this.volume = volume;
            if(volume < 0){
                volume = 0;
            }else if(volume > 100){
                volume = 100;
            }
            gain = (50-(volume/2))*-1;
            if(muted){
                volCtrl.setValue(-50);
            }else{
                volCtrl.setValue(gain);
            }
        }else{
            this.volume = volume;
        }
    }


    public void stopPlayback() {
        try {
            // A paused player is resumed first. resetState then clears running and playing, so
            // both loops exit and playStream drains and closes the line. Exceptions are printed
            // rather than thrown.
            if (paused) {
                togglePause();
            }
            resetState();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    public void addFile(File f){
        synchronized(files){ files.add(f.getAbsolutePath()); }
    }

    public void removeFile(File f){
        synchronized(files){ files.remove(f.getAbsolutePath()); }
    }

    /**
     * Stops playback by ending the playing loops and moving past
     * the last file in the list
     */
    private void resetState(){
        repeat = false;
        running = false;
        playing = false;
        // Setting the index to the list size makes the file loop in run end.
        currentIndex = files.size();
    }


    public void setRepeat(boolean repeat){
        this.repeat = repeat;
    }

    public String getCurrentFile(){
        // Reads the list without locking; the index is whatever run or resetState last set.
        return (String)files.get(currentIndex);
    }

    private void playStream(AudioFormat format, AudioInputStream stream)
            throws IOException, LineUnavailableException {

        byte[] buffer = new byte[4096];

        // setVolume applies the current volume and mute state to each new line before it starts.
        this.line = openLine(format);
        setVolume(volume);

        if (line != null) {

            line.start();

            int numBytesRead = 0;
            int numFramesRead = 0;

            line.start();
            try {
                // The outer loop ends at end of stream or when trackActive or running is cleared;
                // the inner loop writes only while playing is true.
                while (numBytesRead != -1 && trackActive && running) {
                    while (playing && numBytesRead != -1 && running) {
                        numBytesRead =
                                stream.read(buffer, 0, buffer.length);
                        if (numBytesRead != -1) {
                            line.write(buffer, 0, numBytesRead);
                        }
                    }
                    synchronized(this){
                        try {
                            // A bounded 100 ms wait that serves as the polling interval for the
                            // flags; interruption is ignored.
                            this.wait(100);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
                // Drain lets buffered audio finish before the line stops; the finally block closes
                // line and stream even if reading or writing throws.
                line.drain();
                line.stop();
            } finally {
                line.close();
                stream.close();
            }
        }
    }

    private SourceDataLine openLine(AudioFormat format)
            throws LineUnavailableException {
        SourceDataLine line = null;
        if (sourceDataLineClass == null) {
            try {
                sourceDataLineClass =
                        Class.forName("javax.sound.sampled.SourceDataLine");
            } catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }
        }
        // getLine returns a line for the decoded format. If no line is available or it cannot be
        // opened, LineUnavailableException is thrown, and run counts that as a failed file.
        DataLine.Info info = new DataLine.Info(sourceDataLineClass, format);
        line = (SourceDataLine) AudioSystem.getLine(info);
        line.open(format);
        return line;
    }


    /**
     * Main loop.
     */
    public void run() {
        if(files.size() <= 0) return;
        // Without repeat this loop makes one pass, through firstRun; with repeat it keeps passing
        // until running is cleared.
        while((repeat || firstRun) && running){
            firstRun = false;
            // Counts the files in this pass that could not be opened, decoded or played.
            int failedCount = 0;
            for(currentIndex = 0;(currentIndex < files.size()) && running;currentIndex++){
                AudioInputStream in = null;
                try{
                    String path;
                    synchronized(files){
                        // The index is checked again under the lock because removeFile may have
                        // shortened the list since the loop condition was tested.
                        int index = currentIndex;
                        if(index >= files.size()) break;
                        path = (String)files.get(index);
                    }
                    in = AudioSystem.getAudioInputStream(new File(path));

                    AudioFormat baseFormat = in.getFormat();
                    // Frame size is channels times 2 bytes and frame rate equals sample rate,
                    // little-endian; for 44100 Hz stereo that is 4-byte frames at 44100 frames per
                    // second.
                    AudioFormat decodedFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                            baseFormat.getSampleRate(), 16,
                            baseFormat.getChannels(),
                            baseFormat.getChannels() * 2,
                            baseFormat.getSampleRate(),
                            false);

                    stream =
                            AudioSystem.getAudioInputStream(decodedFormat,
                                    in);
                    playStream(decodedFormat, stream);
                    if(!trackActive){
                        trackActive = true;
                        // Setting the index to the list size ends this pass; firstRun lets the
                        // outer loop make another pass even without repeat.
                        currentIndex = files.size();
                        firstRun = true;
                    }
                    in.close();
                }catch(LineUnavailableException ex){
                    ex.printStackTrace();
                    failedCount++;
                }catch(UnsupportedAudioFileException ex){
                    ex.printStackTrace();
                    failedCount++;
                }catch(IOException ex){
                    ex.printStackTrace();
                    failedCount++;
                }finally{
                    if(in != null){
                        try{
                            in.close();
                        }catch(IOException ex){
                        }
                    }
                }
            }
            // stop when none of the files could be played
            if(failedCount == files.size()){
                // With three files that all fail, failedCount reaches 3 and playback ends even
                // with repeat on, instead of retrying the same files forever.
                running = false;
            }
        }
    }

}

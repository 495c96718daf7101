package se.pridatra.lp.util;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the clip of each keyword (/voice/<keyword>.wav) through javax.microedition.media, one
 * after the other, on its own thread. isReady() reports true (occupied) while a sequence plays.
 */
public class DefaultNavCommandEncoder extends NavCommandEncoder implements Runnable, PlayerListener
{
    private byte[] pending = null;
    private int pendingCount = 0;
    private boolean playing = false;
    private boolean ended = false;

    public synchronized boolean isReady()
    {
        return playing;
    }

    protected synchronized void send(byte[] buf, int n)
    {
        // A sequence sent while another plays is dropped, as the callers only announce when idle.
        if (playing || n <= 0) return;
        pending = new byte[n];
        System.arraycopy(buf, 0, pending, 0, n);
        pendingCount = n;
        playing = true;
        new Thread(this).start();
    }

    public void run()
    {
        for (int i = 0; i < pendingCount; i++)
        {
            try
            {
                InputStream in = getClass().getResourceAsStream("/voice/" + keywords[pending[i]] + ".wav");
                Player p = Manager.createPlayer(in, "audio/x-wav");
                p.addPlayerListener(this);
                synchronized (this)
                {
                    ended = false;
                    p.start();
                    long d = p.getDuration();
                    // Without an audio device no end event comes; the clip length bounds the wait.
                    if (!ended) wait(d > 0 ? d / 1000 + 200 : 200);
                }
                p.close();
            }
            catch (Throwable t)
            {
            }
        }
        synchronized (this)
        {
            playing = false;
        }
    }

    public synchronized void playerUpdate(Player player, String event, Object data)
    {
        if (PlayerListener.END_OF_MEDIA.equals(event))
        {
            ended = true;
            notifyAll();
        }
    }
}

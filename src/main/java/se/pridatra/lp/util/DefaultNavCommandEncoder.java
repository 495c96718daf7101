package se.pridatra.lp.util;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the clip of each keyword (/voice/<keyword>.wav) through javax.microedition.media, one
 * after the other, on its own thread. isBusy() reports true (occupied) while a sequence plays;
 * a sequence sent meanwhile is queued and played after it.
 */
public class DefaultNavCommandEncoder extends NavCommandEncoder implements Runnable, PlayerListener
{
    private Vector pending = new Vector();
    private boolean playing = false;
    private boolean ended = false;

    public synchronized boolean isBusy()
    {
        return playing;
    }

    protected synchronized void send(byte[] buf, int n)
    {
        // A sequence sent while another plays waits in the queue: the route announcements are sent
        // whether or not a clip plays (the other send methods check isBusy() themselves).
        if (n <= 0) return;
        byte[] sequence = new byte[n];
        System.arraycopy(buf, 0, sequence, 0, n);
        pending.addElement(sequence);
        if (playing) return;
        playing = true;
        new Thread(this).start();
    }

    public void run()
    {
        byte[] sequence;
        while ((sequence = next()) != null)
        {
            for (int i = 0; i < sequence.length; i++)
            {
                play(keywords[sequence[i]]);
            }
        }
    }

    /** Plays the clip of one keyword and returns when it has ended. */
    protected void play(String keyword)
    {
        try
        {
            InputStream in = getClass().getResourceAsStream("/voice/" + keyword + ".wav");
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

    /** @return the next queued sequence, or null when the queue is empty and playing ends */
    private synchronized byte[] next()
    {
        if (pending.isEmpty())
        {
            playing = false;
            return null;
        }
        byte[] sequence = (byte[]) pending.elementAt(0);
        pending.removeElementAt(0);
        return sequence;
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

package se.pridatra.lp;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import se.pridatra.lp.com.CommandHandler;

/**
 * Sends a command to a CommandHandler after a delay (Lightpilot.timer).
 */
public final class CommandTimer {
	private final Timer timer = new Timer();
	private final Vector tasks = new Vector();

	private final class Task extends TimerTask {
		final CommandHandler target;
		final short command;

		Task(CommandHandler target, short command) {
			this.target = target;
			this.command = command;
		}

		public void run() {
			tasks.removeElement(this);
			try {
				target.handleCommand(command);
			} catch (Throwable t) {
				Lightpilot.logError("timer", t);
			}
		}
	}

	/** Sends command to target after delay milliseconds. */
	public void schedule(long delay, short command, CommandHandler target) {
		Task task = new Task(target, command);
		tasks.addElement(task);
		timer.schedule(task, delay);
	}

	/** Drops the pending sends of command to target. */
	public void cancel(CommandHandler target, short command) {
		for (int i = tasks.size() - 1; i >= 0; i--) {
			Task task = (Task) tasks.elementAt(i);
			if (task.target == target && task.command == command) {
				task.cancel();
				tasks.removeElementAt(i);
			}
		}
	}

	void stop() {
		timer.cancel();
	}
}

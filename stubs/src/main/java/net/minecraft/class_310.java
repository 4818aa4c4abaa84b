package net.minecraft;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

/**
 * Stand-in for the game client (not the game's code): one screen at a time, a font, a texture
 * manager and the game thread's queue of work.
 */
public final class class_310 {
    private static class_310 instance;

    private final int width;
    private final int height;
    private final class_327 font = new class_327();
    private final class_1060 textures = new class_1060();
    private final Thread gameThread = Thread.currentThread();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private class_437 screen;

    /** Made once, by the stand-in game, on the thread that becomes the game thread. */
    public class_310(int width, int height) {
        this.width = width;
        this.height = height;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Runs at once on the game thread; from any other thread, queues for the game thread. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) task.run();
        else tasks.add(task);
    }

    /**
     * A null screen throws here; the game client opens the title screen instead while no world is
     * loaded.
     */
    public void method_1507(class_437 next) {
        screen = next;
        next.init(this, width, height);
        ScreenEvents.AFTER_INIT.listeners().forEach(l -> l.afterInit(this, next, width, height));
    }

    public class_1060 method_1531() {
        return textures;
    }

    public class_437 screen() {
        return screen;
    }

    /** Runs the queued game-thread work for the given time, and at least what is queued now. */
    public void runTasks(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Runnable task;
        while ((task = tasks.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            task.run();
        }
    }

    class_327 font() {
        return font;
    }
}

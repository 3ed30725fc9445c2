// Stand-in for Forge's event bus (Forge cannot be had here): @SubscribeEvent methods of a class (static) or an object (instance), and added listeners, called by event type in priority order.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> eventType, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Set<Object> registered = ConcurrentHashMap.newKeySet();

    /** A class registers its static subscribers, an object its instance ones; the same target twice is ignored, as Forge does. */
    @Override
    public void register(Object target) {
        if (!registered.add(target)) return;
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        for (Method m : cls.getMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != isClass) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation, but takes no Event argument");
            }
            Object receiver = isClass ? null : target;
            add(new Listener(m.getParameterTypes()[0], sub.priority(), sub.receiveCanceled(), e -> invoke(m, receiver, e)));
        }
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A lambda listener's event type is not written anywhere Java keeps, so it is tried on each event and skipped where its own cast refuses it. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Consumer<Event> call = e -> {
            try {
                ((Consumer<Event>) consumer).accept(e);
            } catch (ClassCastException ex) {
                if (!thrownByListenerCast(ex)) throw ex;
            }
        };
        add(new Listener(Event.class, EventPriority.NORMAL, false, call));
    }

    /** True when the cast failed on the way into the listener (its first frame, past the lambda's own, is this bus), not inside its body. */
    private static boolean thrownByListenerCast(ClassCastException ex) {
        for (StackTraceElement f : ex.getStackTrace()) {
            if (f.getClassName().contains("$$Lambda")) continue;
            return f.getClassName().equals(EventBus.class.getName()) && f.getMethodName().startsWith("lambda$addListener");
        }
        return false;
    }

    private synchronized void add(Listener l) {
        List<Listener> sorted = new ArrayList<>(listeners);
        sorted.add(l);
        sorted.sort(Comparator.comparing(Listener::priority));
        listeners.clear();
        listeners.addAll(sorted);
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (!l.eventType.isInstance(event)) continue;
            if (event.isCanceled() && !l.receiveCanceled) continue;
            l.call.accept(event);
        }
        return event.isCanceled();
    }
}

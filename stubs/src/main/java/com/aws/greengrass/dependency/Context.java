// Stand-in for the host kernel: plain injection, one instance per class.
package com.aws.greengrass.dependency;

import com.aws.greengrass.config.Topics;
import com.aws.greengrass.lifecyclemanager.GreengrassService;
import com.aws.greengrass.lifecyclemanager.Kernel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import javax.inject.Inject;

public class Context {
    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
    private final Kernel kernel;

    /**
     * Supplies the kernel, one cached thread pool and one scheduler.
     */
    public Context(Kernel kernel) {
        this.kernel = kernel;
        ThreadFactory daemons = r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        };
        instances.put(Context.class, this);
        instances.put(Kernel.class, kernel);
        instances.put(ExecutorService.class, Executors.newCachedThreadPool(daemons));
        instances.put(ScheduledExecutorService.class, Executors.newScheduledThreadPool(4, daemons));
    }

    /**
     * The one instance of the class, built on first use.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Class<T> cls) {
        Object o = instances.get(cls);
        if (o == null) {
            ImplementsService svc = cls.getAnnotation(ImplementsService.class);
            o = newInstance(cls, svc == null ? null : svc.name());
            instances.put(cls, o);
            injectFields(o);
        }
        return (T) o;
    }

    /**
     * Builds through the @Inject constructor, else the one taking Topics (the service's node),
     * else the one taking nothing.
     */
    public <T> T newInstance(Class<T> cls, String serviceName) {
        try {
            Constructor<?> chosen = null;
            for (Constructor<?> c : cls.getDeclaredConstructors()) {
                if (c.isAnnotationPresent(Inject.class)) {
                    chosen = c;
                }
            }
            if (chosen == null) {
                try {
                    chosen = cls.getDeclaredConstructor(Topics.class);
                } catch (NoSuchMethodException e) {
                    chosen = cls.getDeclaredConstructor();
                }
            }
            chosen.setAccessible(true);
            Class<?>[] types = chosen.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = types[i] == Topics.class
                        ? kernel.getConfig().lookupTopics(GreengrassService.SERVICES_NAMESPACE_TOPIC, serviceName)
                        : get(types[i]);
            }
            return cls.cast(chosen.newInstance(args));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + cls.getName(), e);
        }
    }

    /**
     * Sets the @Inject fields, then tells a service it is ready.
     */
    public void injectFields(Object o) {
        try {
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(Inject.class)) {
                        f.setAccessible(true);
                        f.set(o, get(f.getType()));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot inject " + o.getClass().getName(), e);
        }
        if (o instanceof GreengrassService) {
            ((GreengrassService) o).postInject();
        }
    }

    /**
     * Ends the thread pools.
     */
    public void close() {
        get(ExecutorService.class).shutdownNow();
        get(ScheduledExecutorService.class).shutdownNow();
    }
}

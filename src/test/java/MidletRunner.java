/*
 * Adapts JUnit to tests that must run inside the emulated MIDlet. The constructor collects the
 * test methods by signature alone, and getDescription reports them in that order. run loads each
 * test class again through the shared loader from host, builds a new instance per method and
 * invokes it. Failures from the method are unwrapped so that the test's own AssertionError is
 * reported. The emulator starts on the first test and then stays up for every later test and class
 * in the JVM.
 */
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Starts the real TMIDlet headless in MicroEmulator at 240x320, once per JVM, and runs each
 * public no-argument method of the test class, in name order, on a copy of the class loaded
 * through the emulator's MIDletClassLoader: there the test sees the game's own classes and
 * resources as the MIDlet does.
 */
public class MidletRunner extends Runner {
    /**
     * Static, so all test classes share one emulator and one MIDlet, and each test sees the state
     * the one before it left.
     */
    private static ClassLoader midletLoader;
    private final Class<?> testClass;
    private final List<Method> tests = new ArrayList<Method>();

    public MidletRunner(Class<?> testClass) {
        this.testClass = testClass;
        for (Method m : testClass.getDeclaredMethods()) {
            // Static helpers such as stageTwo and knee take no part, and neither do methods with
            // arguments.
            if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == 0) {
                tests.add(m);
            }
        }
        tests.sort(Comparator.comparing(Method::getName));
    }

    public Description getDescription() {
        Description suite = Description.createSuiteDescription(testClass);
        for (Method m : tests) {
            suite.addChild(Description.createTestDescription(testClass, m.getName()));
        }
        return suite;
    }

    public void run(RunNotifier notifier) {
        for (Method m : tests) {
            Description test = Description.createTestDescription(testClass, m.getName());
            notifier.fireTestStarted(test);
            try {
                Class<?> copy = host().loadClass(testClass.getName());
                // A new instance for each method, from the class as the MIDlet's loader sees it.
                copy.getMethod(m.getName()).invoke(copy.getDeclaredConstructor().newInstance());
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper to report the test's own exception.
                notifier.fireTestFailure(new Failure(test, e.getCause()));
            } catch (Throwable e) {
                notifier.fireTestFailure(new Failure(test, e));
            }
            // Fired after a failure too, so each test started is also finished.
            notifier.fireTestFinished(test);
        }
    }

    /**
     * Synchronized, so runners working at the same time start only one emulator.
     */
    private static synchronized ClassLoader host() throws Exception {
        if (midletLoader == null) {
            // The directory or jar of the test classes, passed as the app classpath so the
            // emulator loads them alongside the game.
            String testClasses = MidletRunner.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            Headless.main(new String[]{"--quiet", "--resizableDevice", "240", "320", "--appclasspath", testClasses, "TMIDlet"});
            // Read after Headless.main returns, once the emulator has set up its MIDlet loader.
            midletLoader = MIDletResourceLoader.classLoader;
        }
        return midletLoader;
    }
}

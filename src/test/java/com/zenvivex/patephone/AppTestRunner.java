package com.zenvivex.patephone;

import com.zenvivex.patephone.server.ReplacementServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the app under Robolectric against the replacement server from stubs/server: the server is
 * started once per JVM on a free port before any app class loads, and BuildConfig reads its address
 * from the system property. The server's classes stay outside the sandbox, so a test's own calls
 * (ReplacementServer.markSubscribed...) reach the running instance.
 */
public class AppTestRunner extends RobolectricTestRunner {
    private static ReplacementServer server;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        synchronized (AppTestRunner.class) {
            if (server == null) {
                try {
                    server = ReplacementServer.start(0);
                } catch (java.io.IOException e) {
                    throw new InitializationError(e);
                }
                System.setProperty("patephone.api", server.baseUrl() + "/");
                final ReplacementServer started = server;
                Runtime.getRuntime().addShutdownHook(new Thread(started::stop));
            }
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.zenvivex.patephone.server")
                .build();
    }
}

/*
 * Lets the plug-ins' HttpClient 4.5 code run under Robolectric by keeping org.apache.http out of
 * its sandbox, so those classes come from the test classpath.
 */
package com.ralrorex.cordova.plugin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with org.apache.http taken from HttpClient 4.5 alone: android-all keeps a few
 * legacy classes of that package (SSLSocketFactory among them) that don't fit HttpClient 4.5.
 */
public class HttpClientTestRunner extends RobolectricTestRunner
{
    public HttpClientTestRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
    {
        // Without this, the sandbox loader would take the package's classes from android-all, and
        // HttpClient 4.5 would meet the legacy ones the class comment names.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }
}

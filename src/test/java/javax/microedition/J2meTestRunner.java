package javax.microedition;

import java.util.ArrayList;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric never loads "javax." classes into its sandbox, so the port layer (javax.microedition.*: MIDlet,
 * BaseActivity, Display2, ...) would run against the plain, non-working android-all classes. This runner also loads
 * javax.microedition.* (not the khronos GL interfaces) into the sandbox. Use it for every test whose code reaches
 * javax.microedition (for example activities that extend BaseActivity or MIDlet).
 */
public class J2meTestRunner extends RobolectricTestRunner {

	public J2meTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		// the marker keeps these sandboxes apart from plain RobolectricTestRunner ones
		b.doNotAcquireClass("javax.microedition.J2meSandbox");
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
				new ArrayList<String>(b.instrumentedPackages), b.instrumentedClasses, b.classesToNotAcquire,
				b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
			public boolean shouldAcquire(String name) {
				if (name.startsWith("javax.microedition.") && !name.startsWith("javax.microedition.khronos."))
					return true;
				return super.shouldAcquire(name);
			}
		};
	}
}

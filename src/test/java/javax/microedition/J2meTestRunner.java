package javax.microedition;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.Function;

/**
 * Robolectric never loads "javax." classes into its sandbox, so the port layer (javax.microedition.*: MIDlet,
 * BaseActivity, Display, ...) would run against the plain, non-working android-all classes. This runner also loads
 * javax.microedition.* (not the khronos GL interfaces) into the sandbox. Use it for every test whose code reaches
 * javax.microedition (for example activities that extend BaseActivity or MIDlet).
 * <p>
 * The phone's clock: the app's push code (the PushNotification package) is instrumented like the framework, so its
 * System.currentTimeMillis and Calendar.getInstance read Robolectric's clock, the one the framework, the loopers and
 * the alarm manager read (SystemClock.setCurrentTimeMillis moves it).
 */
public class J2meTestRunner extends RobolectricTestRunner {

	static final String PUSH = "com.solsatra.android.GAND.GloftMOTR.PushNotification";

	public J2meTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	/**
	 * This is called for each test method. The returned configuration decides which classes the
	 * sandbox loads itself instead of taking them from the parent loader.
	 */
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		// the marker keeps these sandboxes apart from plain RobolectricTestRunner ones
		b.doNotAcquireClass("javax.microedition.J2meSandbox");
		b.addInstrumentedPackage(PUSH);
		// The configuration is built by hand rather than with b.build() so that shouldAcquire can
		// be overridden. The arguments must follow the constructor's parameter order.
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

	/**
	 * The calendar interceptor is added after Robolectric's own ones.
	 */
	protected Collection<Interceptor> findInterceptors() {
		List<Interceptor> all = new ArrayList<Interceptor>(super.findInterceptors());
		all.add(new PhoneCalendar());
		return all;
	}

	/** Calendar.getInstance(...) in instrumented code: a calendar set to the phone's clock. */
	public static class PhoneCalendar extends Interceptor {
		public PhoneCalendar() {
			// Matching by name alone covers every getInstance overload.
			super(new MethodRef(Calendar.class, "getInstance"));
		}

		/**
		 * setTimeInMillis keeps the calendar's zone and locale and only moves its instant.
		 */
		public static Calendar now(Calendar c) {
			c.setTimeInMillis(ShadowSystem.currentTimeMillis());
			return c;
		}

		public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
			MethodHandles.Lookup l = MethodHandles.lookup();
			// This calls the real Calendar method of that name and type, then passes its result
			// through now.
			return MethodHandles.filterReturnValue(l.findStatic(Calendar.class, name, type),
					l.findStatic(PhoneCalendar.class, "now", MethodType.methodType(Calendar.class, Calendar.class)));
		}

		/**
		 * This is the reflective path. Every getInstance overload takes only TimeZone and Locale,
		 * so Class.forName resolves each parameter type.
		 */
		public Function<Object, Object> handle(MethodSignature s) {
			return (theClass, value, params) -> {
				try {
					Class<?>[] types = new Class<?>[s.paramTypes.length];
					for (int i = 0; i < types.length; i++)
						types[i] = Class.forName(s.paramTypes[i]);
					return now((Calendar) Calendar.class.getMethod(s.methodName, types).invoke(null, params));
				} catch (ReflectiveOperationException e) {
					// Function cannot throw checked exceptions, so reflection failures are
					// wrapped.
					throw new RuntimeException(e);
				}
			};
		}
	}
}

/*
 * Runs tests as RobolectricTestRunner does, but gives each test method a class-loader
 * configuration that also pulls every com.sun.pdfview class into the sandbox loader.
 * PdfViewConfiguration rebuilds the base configuration by reading its private fields through
 * reflection, and widens only shouldAcquire, leaving all other rules as Robolectric set them.
 */
package net.priletec.sidesheepviewer;

import java.lang.reflect.Field;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host, but loading the PDF library stand-in (com.sun.pdfview) inside the
 * sandbox beside the Android classes it returns; Robolectric leaves every com.sun. class outside.
 */
public class SandboxRunner extends RobolectricTestRunner {
	public SandboxRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new PdfViewConfiguration(super.createClassLoaderConfig(method));
	}

	static class PdfViewConfiguration extends InstrumentationConfiguration {
		PdfViewConfiguration(InstrumentationConfiguration base) {
			super(base.classNameTranslations(), field(base, "interceptedMethods"), field(base, "instrumentedPackages"),
					field(base, "instrumentedClasses"), field(base, "classesToNotAcquire"),
					field(base, "packagesToNotAcquire"), field(base, "classesToNotInstrument"),
					field(base, "packagesToNotInstrument"), field(base, "classesToNotInstrumentRegex"));
		}

		@SuppressWarnings("unchecked")
		private static <T> T field(InstrumentationConfiguration base, String name) {
			try {
				Field field = InstrumentationConfiguration.class.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(base);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean shouldAcquire(String name) {
			// The prefix is checked first, so these classes are acquired even where the base rules
			// would leave them outside.
			return name.startsWith("com.sun.pdfview.") || super.shouldAcquire(name);
		}
	}
}

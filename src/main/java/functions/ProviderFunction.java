/*
 * Each invoke wraps the provider's title buffer in a new Formatter with the default locale at that
 * moment, so the formatted text lands in that StringBuilder.
 */
package functions;

import com.jalvivex.widgets.presentation.dayandweek.providers.DayAndWeekWidgetProviderBase;

import java.util.Formatter;
import java.util.Locale;

import kotlin.jvm.functions.Function0;

/** Supplies the provider's date formatter, which writes into its title buffer. */
public class ProviderFunction implements Function0<Object> {
    private final int index;
    private final DayAndWeekWidgetProviderBase provider;

    public ProviderFunction(int index, DayAndWeekWidgetProviderBase provider) {
        this.index = index;
        this.provider = provider;
    }

    @Override
    public Object invoke() {
        // The cast throws if the delegate yields anything but a StringBuilder.
        return new Formatter((StringBuilder) provider.titleBuilder$delegate.getValue(), Locale.getDefault());
    }
}

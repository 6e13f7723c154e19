/*
 * Supplies a LayoutInflater from the held AppComponent, asking the component again on every get()
 * call rather than keeping the first result.
 */
package app.di;

import android.view.LayoutInflater;
import inject.NonNullChecks;
import inject.Provider;

public final class LayoutInflaterProvider implements Provider<LayoutInflater> {
    public final AppComponent component;

    public LayoutInflaterProvider(AppComponent component) {
        this.component = component;
    }

    public static LayoutInflaterProvider create(AppComponent component) {
        return new LayoutInflaterProvider(component);
    }

    public static LayoutInflater provideLayoutInflater(AppComponent component) {
        // The component's inflater passes through NonNullChecks.checkNotNull and is then cast back
        // to LayoutInflater. Both get() and static callers that have no provider instance reach
        // the component through this one method.
        return (LayoutInflater) NonNullChecks.checkNotNull(component.layoutInflater());
    }

    @Override
    public LayoutInflater get() {
        return provideLayoutInflater(this.component);
    }
}

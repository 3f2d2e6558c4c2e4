package jp.gr.java_conf.yamato.android.uilib.adapter;

/**
 * Abstract class to implement {@link Arrangeable} easily.
 */
public abstract class ArrangeBase<T> implements Arrangeable<T> {
    /** The ArrangeListener to receive notifications */
    protected ArrangeListener<T> listener;
}

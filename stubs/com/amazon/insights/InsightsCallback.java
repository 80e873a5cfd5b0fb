// Stand-in for Amazon Insights' callback type.
package com.amazon.insights;

public abstract class InsightsCallback<T> {
    public abstract void onComplete(T result);
}

package app.query;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects one value per expected key and calls onFull once all are non-null, then resets. Values
 * offered more than the given timeout after the last one start the set again.
 */
public abstract class PendingMap<K, V>
{
	private Map<K, V> entries = new HashMap<K, V>();
	private long timeoutMillis;
	private long lastWrite;

	protected PendingMap(long timeoutMillis)
	{
		this.timeoutMillis = timeoutMillis;
	}

	protected abstract void onFull();

	public boolean offer(K k, V v)
	{
		// Only keys registered by expect are accepted.
		if (!this.entries.containsKey(k))
			throw new IllegalArgumentException();

		// タイムアウトしていたら値をクリア
		if ((System.currentTimeMillis() - this.lastWrite) > timeoutMillis)
			this.clearValues();

		this.lastWrite = System.currentTimeMillis();

		// データを更新する
		this.entries.put(k, v);

		// データが埋まったら終了
		boolean full = true;
		for (K key : this.entries.keySet())
		{
			// A null value counts as missing, so offering null never completes the set.
			if (this.entries.get(key) == null)
			{
				full = false;
				break;
			}
		}
		if (full)
		{
			onFull();
			clearValues();
			return true;
		}
		return false;
	}

	public PendingMap<K, V> expect(K key)
	{
		this.entries.put(key, null);
		return this;
	}

	public void clearValues()
	{
		for (K key : this.entries.keySet())
			entries.put(key, null);
	}
}

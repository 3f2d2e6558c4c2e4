/*
 * Assembles a SQL fragment with placeholders and a matching argument list, joining parts with
 * single spaces, and helps add a group of LIKE tests. A SqlBuilder is appended to first and built
 * once; only after that can its SQL and arguments be read.
 */
package app.query;

import java.util.ArrayList;
import java.util.List;

public class SqlHelper
{
	/**
	 * Example: for values {"a","b"}, colName "name", "%" as prefix and suffix, and a null
	 * connector, this yields "( name like ? or name like ? )" with args "%a%" and "%b%". Empty
	 * values get no prefix or suffix, and an empty array appends nothing.
	 */
	public static void appendLike(SqlBuilder sqlBuilder, String colName, String[] values, String prefix, String suffix, String connector)
	{
		if (values.length > 0)
		{
			sqlBuilder.append("(");
			for (int i = 0; i < values.length; i++)
			{
				if (i > 0)
				{
					if (connector != null)
						sqlBuilder.append(connector);
					else
						sqlBuilder.append("or");
				}
				sqlBuilder.append(colName);

				sqlBuilder.append("like");
				if (values[i].length() > 0)
					sqlBuilder.addArg("?", values[i], prefix, suffix);
				else
					sqlBuilder.addArg("?", values[i], "", "");
			}
			sqlBuilder.append(")");
		}
	}

	public static class SqlBuilder
	{
		private boolean first = true;
		private boolean built = false;

		private StringBuilder sqlBuilder = new StringBuilder();
		private String result = null;

		private List<String> args = new ArrayList<>();

		public SqlBuilder append(String part)
		{
			if (this.built)
				throw new IllegalStateException();

			if (this.first)
				this.first = false;
			else
				this.sqlBuilder.append(' ');

			this.sqlBuilder.append(part);
			return this;
		}

		/**
		 * Skips the part while nothing has been written yet, so a leading connector such as "and"
		 * is dropped.
		 */
		public SqlBuilder appendIfNotFirst(String part)
		{
			if (this.built)
				throw new IllegalStateException();

			if (!this.first)
			{
				this.sqlBuilder.append(' ');
				this.sqlBuilder.append(part);
			}
			return this;
		}

		public SqlBuilder addArg(String placeHolder, String arg, String prefix, String suffix)
		{
			if (this.built)
				throw new IllegalStateException();

			if (this.first)
				this.first = false;
			else
				this.sqlBuilder.append(' ');

			sqlBuilder.append(placeHolder);
			if (prefix != null)
				arg = prefix + arg;
			if (suffix != null)
				arg = arg + suffix;
			args.add(arg);
			return this;
		}

		public String[] getArgs()
		{
			if (this.built == false)
				throw new IllegalStateException();
			int count = args.size();
			if (count > 0)
				return args.toArray(new String[count]);
			else
				return null;
		}

		public void build()
		{
			if (this.built)
				throw new IllegalStateException();

			this.built = true;
			// An empty builder leaves the SQL null, just as getArgs returns null rather than an
			// empty array.
			if (this.first == false)
				this.result = this.sqlBuilder.toString();
		}

		public String getSql()
		{
			if (this.built == false)
				throw new IllegalStateException();
			return this.result;
		}
	}
}

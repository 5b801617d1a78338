package com.ixnovex.fs.expression;

import com.ixnovex.fs.FilesystemEntity;

/**
 * An expression evaluated on a {@link FilesystemEntity}, such as a filter.
 */
public abstract class Expression {

	/**
	 * @return an expression that is always the value
	 */
	public static Expression createConstant(final Object value) {
		return new Expression() {
			public Object evaluate(FilesystemEntity e) {
				return value;
			}
		};
	}

	/**
	 * @return an expression that is true where this and the other, both
	 * Boolean, are
	 */
	public Expression and(final Expression other) {
		return new Expression() {
			public Object evaluate(FilesystemEntity e) {
				return (Boolean)Expression.this.evaluate(e) && (Boolean)other.evaluate(e);
			}
		};
	}

	public abstract Object evaluate(FilesystemEntity e);
}

/*
 * Maps each dictionary field type to the default value string returned by getDefalutValue.
 * Component alone carries null, because it has no column of its own.
 */
package info.dravedor.got;

/**
 * 数据字典字段类型，名称与XML中TableField的type属性一致
 */
public enum GOTDataType {
	String(""),
	Long("0"),
	Decimal("0"),
	Date("1900-01-01"),
	Time("00:00:00"),
	DateTime("1900-01-01 00:00:00"),
	Boolean("0"),
	Enum("0"),
	/** 组合字段本身没有列，由各维度项列组成 */
	Component(null);

	private final String defaultValue;

	GOTDataType(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * 字段默认值，值本身，写入DDL时由各数据库加引号
	 */
	public String getDefalutValue() {
		return defaultValue;
	}
}

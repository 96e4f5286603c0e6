package com.dalbenor.speccy;

public final class R
{
	public static final class drawable
	{
	}

	public static final class integer
	{
	}

	public static final class mipmap
	{
	}

	public static final class string
	{
	}
}

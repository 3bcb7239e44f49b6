package com.torberel.imagealigner;

import com.torberel.core.utils.TypedEnum;

/**
 * Exit status of the native aligner, also reported on its "LP: return_code" line.
 */
public class ResultCode extends TypedEnum {
  private ResultCode(int value, String description) {
    super(value, description);
  }
  public static final ResultCode SUCCESS = new ResultCode(0, "Success");
  public static final ResultCode PARTIAL_MONTAGE = new ResultCode(1, "Partial montage");
  public static final ResultCode CANCELLED = new ResultCode(2, "Cancelled");

  public static ResultCode fromCode(int code) {
    return (ResultCode)TypedEnum.fromValue(code, ResultCode.class);
  }
}

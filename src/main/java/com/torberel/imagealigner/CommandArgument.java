/*
 * Holds one command-line option and renders it either as separate tokens for a process argument
 * array or as one display string; instances come only from Builder, which defaults the prefix to
 * empty.
 */
package com.torberel.imagealigner;

/**
 * One token of the native aligner's command line: a key, with an optional value.
 */
public class CommandArgument {
  private String key;
  private String value;
  private String keyPrefix;

  private CommandArgument(Builder b) {
    this.key = b.key;
    this.value = b.value;
    this.keyPrefix = b.keyPrefix;
  }

  public String toKeyString() {
    return key;
  }

  public boolean hasValue() {
    return value != null;
  }

  public String[] toArray() {
    // The prefix is joined to the key in one token and the value is a separate token, e.g. key
    // "x", prefix "-", value "5" gives {"-x", "5"}.
    if(hasValue()) return new String[]{keyPrefix + key, value};
    return new String[]{keyPrefix + key};
  }

  public String toString() {
    if(hasValue()) return keyPrefix + key + " " + value;
    return keyPrefix + key;
  }

  public static class Builder {
    private String key;
    private String value;
    private String keyPrefix = "";

    public Builder(String key) {
      this.key = key;
    }

    public Builder withValue(boolean value) {
      // Booleans are passed as "1" or "0".
      return withValue(value ? "1" : "0");
    }

    public Builder withValue(int value) {
      return withValue(String.valueOf(value));
    }

    public Builder withValue(long value) {
      return withValue(String.valueOf(value));
    }

    public Builder withValue(String value) {
      this.value = value;
      return this;
    }

    public Builder withKeyPrefix(String prefix) {
      this.keyPrefix = prefix;
      return this;
    }

    public CommandArgument build() {
      return new CommandArgument(this);
    }
  }
}

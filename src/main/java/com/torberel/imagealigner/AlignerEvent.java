/*
 * Immutable record of one notification from a running aligner process: the runner that produced
 * it, the state it reports, an optional output line, the tool, a result code and timing. Callers
 * fill in the nested Builder, whose build() copies every builder value into a new instance through
 * private setters, so code outside this class cannot change an event once it exists.
 */
package com.torberel.imagealigner;

public class AlignerEvent {
  private int code;
  private long timestamp;
  private ProcessRunner source;
  private long elapsed;
  private ToolType tool;
  private String line;
  private ProcessState state;
  
  private AlignerEvent() {
  }
  
  /**
   * Returns the runner given to the Builder constructor; the field is called source here but owner
   * in the builder.
   */
  public ProcessRunner getOwner() {
    return source;
  }
  
  public int getCode() {
    return code;
  }
  public long getTimestamp() {
    return timestamp;
  }
  
  public long getElapsed() {
    return elapsed;
  }
  public ToolType getTool() {
    return tool;
  }
  
  public ProcessState getState() {
    return state;
  }
  
  public String getLine() {
    return line;
  }
  
  public static class Builder {
    private int code;
    private long timestamp;
    private ProcessRunner owner;
    private long elapsed;
    private ToolType tool;
    private ProcessState state;
    String line;
    
    /**
     * Owner and state are required. The code starts at -1 unless setCode is called, and the
     * timestamp is taken when the builder is created, not when build() runs, unless setTimestamp
     * replaces it.
     */
    public Builder(ProcessRunner owner, ProcessState state) {
      this.owner = owner;
      this.code = -1;
      this.setTimestamp(System.currentTimeMillis());
      this.state = state;
    }
    
    public Builder setTimestamp(long timestamp) {
      this.timestamp = timestamp;
      return this;
    }
    
    public Builder setCode(int code) {
      this.code = code;
      return this;
    }
    
    public Builder setElapsed(long elapsed) {
      this.elapsed = elapsed;
      return this;
    }
    
    public Builder setTool(ToolType tool) {
      this.tool = tool;
      return this;
    }
    
    public Builder setLine(String line) {
      this.line = line;
      return this;
    }
    
    /**
     * Each call yields a new event from the builder's current values, so one builder can produce
     * several events; tool and line stay null and elapsed stays 0 when they were never set.
     */
    public AlignerEvent build() {
      AlignerEvent event = new AlignerEvent();
      event.setCode(this.code);
      event.setTimestamp(this.timestamp);
      event.setOwner(this.owner);
      event.setTool(this.tool);
      event.setLine(line);
      event.setElapsed(this.elapsed);
      event.setState(this.state);
      return event;
    }
  }
  private void setState(ProcessState state) {
    this.state = state;
  }

  private void setOwner(ProcessRunner source) {
    this.source = source;
  }

  private void setCode(int code) {
   this.code = code;
    
  }

  private void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  private void setTool(ToolType tool) {
    this.tool = tool;
  }

  private void setLine(String line) {
    this.line = line;
  }

  private void setElapsed(long elapsed) {
    this.elapsed = elapsed;
    
  }
}

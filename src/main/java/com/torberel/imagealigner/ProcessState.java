/*
 * Classifies lines printed by the aligner process into states and routes events to listener
 * callbacks. fromOutput matches a line against each state's marker prefix, and each constant
 * overrides dispatch to call one AlignerListener method with an AlignerEvent. The string constants
 * name the keys and commands of the process's line protocol, and ImageAligner's status queries use
 * the same key strings.
 */
package com.torberel.imagealigner;

import com.torberel.core.utils.TypedEnum;

public abstract class ProcessState extends TypedEnum {
  
  public static final String PREFIX = "LP:";
  public static final String PROGRESS_PERCENT_KEY = "LP: progress_percent";
  public static final String INPUT_WAIT_KEY = "LP: input_wait";
  public static final String RETURN_CODE_KEY = "LP: return_code";
  /**
   * CLOSE_KEY and CANCEL_KEY include a value, = 1, while the other keys are bare names or
   * prefixes.
   */
  public static final String CLOSE_KEY = "LP: close = 1";
  public static final String CANCEL_KEY = "cancel = 1";
  public static final String VARIATION_CHOICE_KEY = "variation_choice";
  /**
   * These are prefixes matched with startsWith, so lines with any text after the underscore map to
   * the same state.
   */
  public static final String FINAL_GROUP_IMAGE_PREFIX = "LP: final_group_image_";
  public static final String OUTPUT_IMAGE_PREFIX = "LP: output_image_";
  
  public static final String PICKING_VARIATION_KEY = "INFO: picking variaition choice";
  public static final String CANCEL_REQUEST_KEY = "INFO: received cancel request";
  public static final String VALID_KEY = "LP: valid";
  public static final String VERSION_KEY = "LP: version";
  public static final String CURRENT_MODE_KEY = "LP: current_mode";
  public static final String TRIAL_DAYS_KEY = "LP: num_trial_days_remaining";
  public static final String TRIAL_RUNS_KEY = "LP: num_trial_runs_remaining";
  
  /**
   * The line prefix that fromOutput matches; it is null for STARTED and TERMINATED, which
   * fromOutput therefore never returns.
   */
  protected String marker;

  /**
   * Assigned in the static block below, not declared final with initializers, because the
   * constructors throw the checked ClassNotFoundException.
   */
  public static ProcessState STARTED;
  public static ProcessState FINISHED;
  public static ProcessState CANCELED;
  public static ProcessState WAITING;
  public static ProcessState RESUMED;
  public static ProcessState FILE_INCLUDED;
  public static ProcessState FILE_GENERATED;
  public static ProcessState STATUS_CHANGED;
  public static ProcessState TERMINATED;

  static {
    // Each marker literal repeats one of the key constants above, so a change to a key must be
    // made here as well.
    try {
      STARTED = new ProcessState(0,"Process started") {
        public void dispatch(AlignerEvent ev, AlignerListener listener) {
          listener.onStart(ev);
        }
      };

      FINISHED = new ProcessState(1,"Process finished","LP: return_code") {
        public void dispatch(AlignerEvent ev, AlignerListener listener) {
          listener.onResume(ev);
        }
      };
  
      CANCELED = new ProcessState(2,"Process Canceled","INFO: received cancel request") {
        public void dispatch(AlignerEvent ev, AlignerListener listener) {
          listener.onPause(ev);
        }
      };
  
      WAITING = new ProcessState(3,"Process waiting","LP: input_wait") {
        public void dispatch(AlignerEvent ev, AlignerListener listener) {
          listener.onError(ev);
        }
      };
  
      RESUMED = new ProcessState(8,"Process Resumed","INFO: picking variaition choice") {
        public void dispatch(AlignerEvent ev, AlignerListener listener) {
          listener.onProgress(ev);
        }
      };
  
      FILE_INCLUDED = new ProcessState(4,"File included","LP: final_group_image_") {
        public void dispatch(AlignerEvent ev, AlignerListener listener) {
          listener.onStop(ev);
        }
      };
      FILE_GENERATED = new ProcessState(6,"File generated","LP: output_image_") {
        public void dispatch(AlignerEvent ev, AlignerListener listener) {
         listener.onFinish(ev);
        }
      };
      STATUS_CHANGED = new ProcessState(7,"Status changed","LP: progress_percent") {
        public void dispatch(AlignerEvent ev, AlignerListener listener) {
          listener.onCancel(ev);
        }
      };
      TERMINATED = new ProcessState(9,"Terminated") {
        public void dispatch(AlignerEvent ev, AlignerListener listener) {
          listener.onResume(ev);
        }
      };
    } catch (ClassNotFoundException e) {
      throw new ExceptionInInitializerError(e);
    }
  }
  
  private ProcessState(int value, String description) throws ClassNotFoundException {
    super(value, description, ProcessState.class);
  }

  /**
   * This three-argument form sets the marker; the two-argument form leaves it null.
   */
  ProcessState(int value, String description, String key) throws ClassNotFoundException {
    this(value, description);
    this.marker = key;
  }
  
  /**
   * Each constant supplies its own override, so adding a state means choosing which listener
   * method it calls.
   */
  public abstract void dispatch(AlignerEvent ev, AlignerListener listener);
  
  /**
   * Copies element by element into a ProcessState[] so the array itself never needs a cast.
   */
  public static ProcessState[] values() {
    TypedEnum[] res = TypedEnum.valuesInOrder(ProcessState.class);
    ProcessState[] res2 = new ProcessState[res.length];
    System.arraycopy(res, 0, res2, 0, res.length);
    return res2;
  }
  
  /**
   * Returns the first state, in values() order, whose marker starts the line, or null for a null
   * or unmatched line. Example: "LP: progress_percent = 40" returns STATUS_CHANGED. Matching is
   * case-sensitive, and the line must begin exactly with the marker, leading spaces included.
   */
  public static ProcessState fromOutput(String line) {
    if(line==null) return null;
    ProcessState[] states = ProcessState.values();
    for(int i=0;i<states.length;i++) {
      String marker = states[i].getMarker();
      if(marker!=null&& line.startsWith(marker)) {
        return states[i];
      }
    }
    return null;
  }
  
  public String getMarker() {
    return this.marker;
  }
}

/*
 * Holds the user's alignment settings and turns them into the aligner's command-line arguments.
 * The Builder supplies defaults (AUTO layout, dynamic range and crop, no size limit) and build()
 * copies them into an options object. toArguments() then joins the layout, dynamic-range and crop
 * fragments with the boolean and numeric flags, and finally passes the whole line through the
 * image type's filter, which can remove entries again.
 */
package com.torberel.imagealigner;

public class AlignerOptions implements ArgumentProvider {

  private LayoutType layout;
  private DynamicRangeMode dynamicRange;
  private int variationNumber;
  private CropMode crop;
  private boolean noBlend;
  private boolean horizon;
  private boolean removeMotion;
  /**
   * No builder setter exists for this field, so every instance uses PHOTOGRAPHIC and its filter in
   * toArguments.
   */
  private ImageType imageType = ImageType.PHOTOGRAPHIC;
  /**
   * Zero or negative means no limit; the builder default is -1.
   */
  private long maxLinearDim;
  private boolean minCrop;
  
  public LayoutType getLayout() {
    return layout;
  }

  public DynamicRangeMode getDynamicRange() {
    return dynamicRange;
  }

  public CropMode getCrop() {
    return crop;
  }

  public boolean getNoBlend() {
    return noBlend;
  }

  public boolean getHorizon() {
    return horizon;
  }

  public boolean getRemoveMotion() {
    return removeMotion;
  }

  public long getMaxLinearDim() {
    return maxLinearDim;
  }
  
  public int getVariationNumber() {
    return variationNumber;
  }

  /**
   * imageType is not copied from the builder and keeps the value from its field initializer.
   */
  private AlignerOptions(Builder b) {
    this.layout = b.layout;
    this.crop = b.crop;
    this.dynamicRange = b.dynamicRange;
    this.maxLinearDim = b.maxLinearDim;
    this.horizon = b.horizon;
    this.noBlend = b.noBlend;
    this.removeMotion = b.removeMotion;
    this.variationNumber = b.variationNumber;
    this.minCrop = b.minCrop;
  }

  /**
   * Calls toString on layout, dynamicRange and crop, so all three must be non-null; minCrop and
   * the image type do not appear in the text.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Options...\n");
    buf.append(new StringBuffer().append("layout:").append(this.layout.toString()).toString());
    buf.append(",");buf.append(new StringBuffer().append("dynamic range:").append(this.dynamicRange.toString()).toString());
    buf.append(","); buf.append(new StringBuffer().append("variationNO:").append(this.variationNumber).toString());
    buf.append(","); buf.append(new StringBuffer().append("crop:").append(this.crop.toString()).toString());
    buf.append(","); buf.append(new StringBuffer().append("Max linear dim:").append(this.maxLinearDim).toString());
    buf.append(","); buf.append(new StringBuffer().append("Horizon:").append(this.horizon).toString() );
    buf.append(","); buf.append(new StringBuffer().append("NoBlend:").append(this.noBlend).toString());
    buf.append(","); buf.append(new StringBuffer().append("RemoveMotion:").append(this.removeMotion).toString());
    return buf.toString();
  }

  /**
   * Entries follow the order of the calls below: layout, dynamic range, crop, then the four flags.
   * -blend carries the inverse of noBlend, and -min_crop_pcnt is 0 when minCrop is on and 100 when
   * it is off.
   */
  public CommandLine toArguments() {
    CommandLine cl = new CommandLine();
    cl.addAll(layout.toArguments())
      .addAll(dynamicRange.toArguments())
      .addAll(crop.toArguments())
      .addEntry(new CommandArgument.Builder("-no_distortion")
                                 .withValue(horizon)
                                 .build())
      .addEntry(new CommandArgument.Builder("-blend")
                                 .withValue(!noBlend)
                                 .build())
      .addEntry(new CommandArgument.Builder("-remove_motion")
                                 .withValue(removeMotion)
                                 .build())
      .addEntry(new CommandArgument.Builder("-min_crop_pcnt")
                                 .withValue(this.minCrop?0:100)
                                 .build());
    
    // Only a positive dimension is emitted: with the builder default of -1 or an explicit 0 the
    // -max_linear flag is left out, while 2000 adds -max_linear with 2000.
    if(maxLinearDim > 0) {
      cl.addEntry(new CommandArgument.Builder("-max_linear")
                                                             .withValue(maxLinearDim)
                                                             .build());
    }

    // The PHOTOGRAPHIC filter calls removeKeys with its extra-argument list, which names -blend,
    // so the caller gets the filtered result rather than cl as assembled above.
    return imageType.apply(cl);
  }
  

  /**
   * Fields left unset keep these defaults; the booleans start false and variationNumber starts at
   * 0.
   */
  public static class Builder {
    private LayoutType layout = LayoutType.AUTO;
    private DynamicRangeMode dynamicRange = DynamicRangeMode.AUTO;
    private CropMode crop = CropMode.AUTO;
    private long maxLinearDim = -1;
    private boolean noBlend;
    private boolean horizon;
    private boolean removeMotion;
    private int variationNumber;
    private boolean minCrop;
    
    public Builder setVariationNumber(int n) {
      this.variationNumber = n;
      return this;
    }
    
    public Builder setMinCrop(boolean on) {
      this.minCrop = on;
      return this;
    }
    
    public Builder setLayout(LayoutType layout) {
      this.layout = layout;
      return this;
    }

    public Builder setDynamicRange(DynamicRangeMode dynamicRange) {
      this.dynamicRange = dynamicRange;
      return this;
    }

    public Builder setCrop(CropMode crop) {
      this.crop = crop;
      return this;
    }
    
    public Builder setMaxLinearDim(long dim) {
      this.maxLinearDim = dim;
      return this;
    }
    
    public Builder setHorizon(boolean horizon) {
      this.horizon = horizon;
      return this;
    }

    public Builder setNoBlend(boolean noBlend) {
      this.noBlend = noBlend;
      return this;
    }

    public Builder setRemoveMotion(boolean removeMotion) {
      this.removeMotion = removeMotion;
      return this;
    }

    /**
     * Each call creates a new options object from the builder's current values.
     */
    public AlignerOptions build() {
      return new AlignerOptions(this);
    }
  }
}

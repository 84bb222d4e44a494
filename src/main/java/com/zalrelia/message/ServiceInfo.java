/*
 * Carries the service and charging fields of an Envelope as plain values with getters, setters and
 * short aliases. writeExternal and readExternal stream them in one fixed order; only feeValue is
 * numeric, the rest are Strings.
 */
package com.zalrelia.message;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Service and charging part of an Envelope: service id, service (enterprise) code and type,
 * provider, fee type name, fee value and fee user type.
 */
public class ServiceInfo implements Externalizable {

  private String serviceId;

  private String serviceCode;

  private String serviceType;

  private String provider;

  private String feeType;

  private int feeValue;

  private String feeUserType;

  public ServiceInfo() {
  }

  public final String getServiceId() {
    return serviceId;
  }

  public final void setServiceId(String serviceId) {
    this.serviceId = serviceId;
  }

  /**
   * serviceId() is a short alias of getServiceId; likewise feeType() of getFeeType.
   */
  public final String serviceId() { return getServiceId(); }

  public final String getServiceCode() {
    return serviceCode;
  }

  public final void setServiceCode(String serviceCode) {
    this.serviceCode = serviceCode;
  }

  public final String getServiceType() {
    return serviceType;
  }

  public final void setServiceType(String serviceType) {
    this.serviceType = serviceType;
  }

  public final String getProvider() {
    return provider;
  }

  public final void setProvider(String provider) {
    this.provider = provider;
  }

  public final String getFeeType() {
    return feeType;
  }

  public final void setFeeType(String feeType) {
    this.feeType = feeType;
  }

  public final String feeType() { return getFeeType(); }

  public final int getFeeValue() {
    return feeValue;
  }

  public final void setFeeValue(int feeValue) {
    this.feeValue = feeValue;
  }

  /**
   * fixedFee, setFixedFee and getFeeCode all work on the one int feeValue, which stays 0 until
   * set.
   */
  public final int fixedFee() { return getFeeValue(); }

  public final void setFixedFee(int feeValue) { setFeeValue(feeValue); }

  public final int getFeeCode() { return getFeeValue(); }

  public final String getFeeUserType() {
    return feeUserType;
  }

  public final void setFeeUserType(String feeUserType) {
    this.feeUserType = feeUserType;
  }

  /**
   * Writes serviceId, serviceCode, serviceType, provider and feeType through ObjectSerializer,
   * then feeValue as a four-byte int, then feeUserType; the int sits between Strings, so a reader
   * must follow the same order.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    ObjectSerializer.write(out,serviceId);
    ObjectSerializer.write(out,serviceCode);
    ObjectSerializer.write(out,serviceType);
    ObjectSerializer.write(out,provider);
    ObjectSerializer.write(out,feeType);
    out.writeInt(feeValue);
    ObjectSerializer.write(out,feeUserType);
  }

  /**
   * Mirrors writeExternal field by field; each String is cast after reading, so a stream with
   * another type at that place throws ClassCastException.
   */
  public void readExternal(ObjectInput in) throws IOException {
    serviceId = (String)Deserializer.read(in);
    serviceCode = (String)Deserializer.read(in);
    serviceType = (String)Deserializer.read(in);
    provider = (String)Deserializer.read(in);
    feeType = (String)Deserializer.read(in);
    feeValue = in.readInt();
    feeUserType = (String)Deserializer.read(in);
  }
}

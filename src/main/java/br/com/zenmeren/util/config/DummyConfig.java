/*
 * Serves Config lookups from an in-memory Properties map, either passed in or created empty, with
 * no file involved, since the no-argument Config constructor never loads one. Saving and file-name
 * requests throw NotImplementedException, and dynamic reloading is fixed off.
 */
package br.com.zenmeren.util.config;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.NotImplementedException;

public class DummyConfig extends Config {

  private static final long serialVersionUID = -2544238913137630015L;
  /**
   * Shadows the superclass field of the same name; the inherited getProperties() returns that
   * other field, which stays null here.
   */
  Properties props;

  public DummyConfig() {
    this(new Properties());
  }

  public DummyConfig(Properties props) {
    this.props = props;
  }

  @Override
  public String getNomeArquivoConfiguracao() {
    throw new NotImplementedException("");
  }

  @Override
  public String getId() {
    return "dummy";
  }

  @Override
  public void salvar(File dest) throws IOException {
    throw new NotImplementedException("");
  }

  @Override
  public void salvar(File dest, String cabecalho) throws IOException {
    throw new NotImplementedException("");
  }

  @Override
  public void salvar(String cabecalho) throws IOException {
    throw new NotImplementedException("");
  }

  @Override
  public void salvar() throws IOException {
    throw new NotImplementedException("");
  }

  @Override
  public String getProperty(String key, boolean throwException) {
    return null;
  }

  @Override
  public boolean isDynamic() {
    return false;
  }

  /**
   * Left empty so isDynamic keeps returning false.
   */
  @Override
  public void setDynamic(boolean dynamic) {
  }

  @Override
  public String getProperty(String key) {
    return props.getProperty(key);
  }

  @Override
  public String getProperty(String key, String defaultValue) {
    return props.getProperty(key, defaultValue);
  }

  /**
   * throwException is ignored: a missing key returns defaultValue instead of throwing.
   */
  @Override
  public String getProperty(String key, String defaultValue, boolean throwException) {
    return props.getProperty(key, defaultValue);
  }

  @Override
  public void setProperty(String key, String value) {
    props.setProperty(key, value);
  }

}

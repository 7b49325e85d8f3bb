// Stand-in for the Zendesk Support SDK (stubs/zendesk), a help-desk service that no registry serves: the members this project calls.
package zendesk.core;

public enum Zendesk {
  INSTANCE;

  private Identity identity;

  public void setIdentity(Identity identity) {
    this.identity = identity;
  }

  public Identity getIdentity() {
    return identity;
  }
}

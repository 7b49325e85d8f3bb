// Stand-in for the Zendesk Support SDK (stubs/zendesk), a help-desk service that no registry serves: the members this project calls.
package zendesk.core;

/** A user known by name and email only. */
public class AnonymousIdentity implements Identity {
  public final String name;
  public final String email;

  AnonymousIdentity(String name, String email) {
    this.name = name;
    this.email = email;
  }

  public static class Builder {
    private String name;
    private String email;

    public Builder withNameIdentifier(String name) {
      this.name = name;
      return this;
    }

    public Builder withEmailIdentifier(String email) {
      this.email = email;
      return this;
    }

    public Identity build() {
      return new AnonymousIdentity(name, email);
    }
  }
}

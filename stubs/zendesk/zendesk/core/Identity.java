// Stand-in for the Zendesk Support SDK (stubs/zendesk), a help-desk service that no registry serves: the members this project calls.
package zendesk.core;

public interface Identity {}

/**
 * An empty public class in the default package, with no members.
 */
public class Preferences {}

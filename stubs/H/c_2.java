// Stands in for an obfuscated library internal.
package H;

public class c_2 {}

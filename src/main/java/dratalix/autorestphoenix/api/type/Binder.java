package dratalix.autorestphoenix.api.type;

/**
 * What a parsed syntax node binds its names and parameters against (SyntaxNode.bind).
 */
public interface Binder
{
}

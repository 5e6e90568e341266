/*
 * Groups seven empty final marker classes under one abstract base; they have no fields or methods,
 * so only their type tells them apart.
 */
package accessibility;

public interface SpanKinds {
    abstract class SpanKindBase {
    }

    final class TagKind extends SpanKindBase {
    }

    final class FlagKind extends SpanKindBase {
    }

    final class MarkKind extends SpanKindBase {
    }

    final class NoteKind extends SpanKindBase {
    }

    final class TokenKind extends SpanKindBase {
    }

    final class LabelKind extends SpanKindBase {
    }

    final class SignKind extends SpanKindBase {
    }
}

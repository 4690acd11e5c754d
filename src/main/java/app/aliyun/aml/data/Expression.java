/*
 * Parses a formula string once, in build, into a tree of nodes, and evaluates that tree many times
 * against a Variables store. The Parser walks the text with one shared cursor. It has one method
 * per precedence level, from || down to literals, and each level builds left-associative Binary
 * nodes from the level below it. Every node gives a double through evaluate. evaluateStr formats
 * that double by default; only string literals, string variables and + chains with a string side
 * carry text. Parse errors surface as RuntimeExceptions that build turns into null, and missing
 * variables read as 0 or null instead of failing.
 */
package app.aliyun.aml.data;

import android.text.TextUtils;
import android.util.Log;

/**
 * An expression of a layout: numbers, 'quoted strings', number variables (#name, #object.name),
 * string variables (@name), + - * / %, comparisons, && || !, and parentheses. A + with a string
 * on either side joins strings.
 */
public abstract class Expression {
    private static final String LOG_TAG = "Expression";

    /**
     * Every node must give a number; text-valued nodes give their text read through toNum.
     */
    public abstract double evaluate(Variables vars);

    /**
     * Default for number nodes: the value formatted by toStr, e.g. 3.0 gives "3". Str, StrVar and
     * a string + override it.
     */
    public String evaluateStr(Variables vars) {
        return toStr(evaluate(vars));
    }

    /**
     * True when this expression gives a string rather than a number.
     */
    protected boolean isString() {
        // Fixed by the kind of node, not by runtime values: a @name holding "42" still counts as a
        // string, and a #name never does.
        return false;
    }

    /**
     * Null for an empty or malformed expression.
     */
    public static Expression build(String expression) {
        // Null, empty and whitespace-only text all give null without logging.
        if (TextUtils.isEmpty(expression) || expression.trim().isEmpty()) {
            return null;
        }
        try {
            Parser p = new Parser(expression);
            Expression e = p.parseOr();
            // Trailing spaces are allowed, but any other leftover text fails the whole expression:
            // "1e3" parses the 1 and leaves "e3", so build gives null.
            p.skipSpace();
            if (p.mPos != expression.length()) {
                throw new IllegalArgumentException("unexpected " + expression.substring(p.mPos));
            }
            return e;
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "bad expression: " + expression, e);
            return null;
        }
    }

    static String toStr(double d) {
        // Whole values below 1e15 print without a fraction: 3.0 gives "3" and -7.0 gives "-7".
        // 2.5, NaN, the infinities and 1e15 or more fall to Double.toString, e.g. "Infinity" for
        // 1/0 and "1.0E15".
        if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
            return Long.toString((long) d);
        }
        return Double.toString(d);
    }

    static double toNum(String s) {
        // Null and unparseable text both read as 0, so 'abc' and an unset string variable are 0 in
        // arithmetic. Surrounding spaces are ignored, so " 12 " is 12.
        if (s == null) {
            return 0;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static class Num extends Expression {
        private final double mValue;

        Num(double value) {
            mValue = value;
        }

        @Override
        public double evaluate(Variables vars) {
            return mValue;
        }
    }

    private static class Str extends Expression {
        private final String mValue;

        Str(String value) {
            mValue = value;
        }

        @Override
        public double evaluate(Variables vars) {
            // A literal used as a number: '12' is 12, 'px' is 0.
            return toNum(mValue);
        }

        @Override
        public String evaluateStr(Variables vars) {
            return mValue;
        }

        @Override
        protected boolean isString() {
            return true;
        }
    }

    private static class NumVar extends Expression {
        private final String mName;

        NumVar(String name) {
            mName = name;
        }

        @Override
        public double evaluate(Variables vars) {
            // An unset name reads as 0 rather than failing.
            Double d = vars.getNum(mName);
            return d == null ? 0 : d;
        }
    }

    private static class StrVar extends Str {
        private final String mName;

        StrVar(String name) {
            super(null);
            mName = name;
        }

        @Override
        public double evaluate(Variables vars) {
            return toNum(vars.getStr(mName));
        }

        @Override
        public String evaluateStr(Variables vars) {
            // Null when the variable is unset; Binary's concatenation turns that into an empty
            // string.
            return vars.getStr(mName);
        }
    }

    private static class Unary extends Expression {
        private final char mOp;
        private final Expression mOperand;

        Unary(char op, Expression operand) {
            mOp = op;
            mOperand = operand;
        }

        @Override
        public double evaluate(Variables vars) {
            double v = mOperand.evaluate(vars);
            // '-' negates; any other op is '!', which gives 1 for 0 and 0 for any nonzero value,
            // e.g. !3 is 0.
            return mOp == '-' ? -v : (v == 0 ? 1 : 0);
        }
    }

    private static class Binary extends Expression {
        private final String mOp;
        private final Expression mLeft;
        private final Expression mRight;

        Binary(String op, Expression left, Expression right) {
            mOp = op;
            mLeft = left;
            mRight = right;
        }

        @Override
        protected boolean isString() {
            // Only + is ever textual, so 'a' - 1 is numeric. Left-associativity matters: 1 + 2 +
            // 'a' is (1+2) + 'a', giving "3a", while 'a' + 1 + 2 gives "a12".
            return mOp.equals("+") && (mLeft.isString() || mRight.isString());
        }

        @Override
        public String evaluateStr(Variables vars) {
            if (isString()) {
                String l = mLeft.evaluateStr(vars);
                String r = mRight.evaluateStr(vars);
                // Each side is formatted on its own, so 'x' + 2.0 gives "x2".
                return (l == null ? "" : l) + (r == null ? "" : r);
            }
            return super.evaluateStr(vars);
        }

        @Override
        public double evaluate(Variables vars) {
            // Java's && and || skip the right side when the left side decides; the result is
            // always 1 or 0.
            if (mOp.equals("&&")) {
                return mLeft.evaluate(vars) != 0 && mRight.evaluate(vars) != 0 ? 1 : 0;
            } else if (mOp.equals("||")) {
                return mLeft.evaluate(vars) != 0 || mRight.evaluate(vars) != 0 ? 1 : 0;
            }
            // Text equality applies only when both sides are strings: @a == 'on' compares text,
            // while @a == 1 converts @a with toNum and compares numbers. Two unset string
            // variables are equal here.
            if ((mOp.equals("==") || mOp.equals("!=")) && mLeft.isString() && mRight.isString()) {
                boolean eq = TextUtils.equals(mLeft.evaluateStr(vars), mRight.evaluateStr(vars));
                return eq == mOp.equals("==") ? 1 : 0;
            }
            // A textual + still has to give a number, so the joined text is parsed: 'a' + 1 gives
            // 0 and '1' + 2 gives 12.
            if (isString()) {
                return toNum(evaluateStr(vars));
            }
            double l = mLeft.evaluate(vars);
            double r = mRight.evaluate(vars);
            switch (mOp) {
                case "+": return l + r;
                case "-": return l - r;
                case "*": return l * r;
                // Double arithmetic: division by zero yields Infinity or NaN instead of throwing,
                // and % keeps the sign of the left operand.
                case "/": return l / r;
                case "%": return l % r;
                case "==": return l == r ? 1 : 0;
                case "!=": return l != r ? 1 : 0;
                case "<": return l < r ? 1 : 0;
                case ">": return l > r ? 1 : 0;
                case "<=": return l <= r ? 1 : 0;
                // Only ">=" reaches the default, since parseCompare creates no other operator.
                default: return l >= r ? 1 : 0;
            }
        }
    }

    private static class Parser {
        private final String mText;
        /**
         * The cursor into mText, shared by every parse level and read by build to check that all
         * the text was used.
         */
        int mPos;

        Parser(String text) {
            mText = text;
        }

        void skipSpace() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }

        /**
         * Consumes op at the cursor and reports whether it did; on false, only leading spaces have
         * been skipped.
         */
        private boolean take(String op) {
            skipSpace();
            if (mText.startsWith(op, mPos)) {
                // "<" must not take the first half of "<=", and "!" not that of "!=".
                if (op.length() == 1 && mPos + 1 < mText.length() && mText.charAt(mPos + 1) == '='
                        && "<>!=".indexOf(op.charAt(0)) >= 0) {
                    return false;
                }
                mPos += op.length();
                return true;
            }
            return false;
        }

        Expression parseOr() {
            Expression e = parseAnd();
            while (take("||")) {
                e = new Binary("||", e, parseAnd());
            }
            return e;
        }

        private Expression parseAnd() {
            Expression e = parseCompare();
            while (take("&&")) {
                e = new Binary("&&", e, parseCompare());
            }
            return e;
        }

        private Expression parseCompare() {
            Expression e = parseSum();
            while (true) {
                String op = null;
                // Two-character operators are tried before their one-character prefixes.
                // Comparisons chain left to right: 1 < 2 < 3 is (1 < 2) < 3, that is 1 < 3, giving
                // 1.
                for (String o : new String[] {"==", "!=", "<=", ">=", "<", ">"}) {
                    if (take(o)) {
                        op = o;
                        break;
                    }
                }
                if (op == null) {
                    return e;
                }
                e = new Binary(op, e, parseSum());
            }
        }

        private Expression parseSum() {
            Expression e = parseProduct();
            while (true) {
                if (take("+")) {
                    e = new Binary("+", e, parseProduct());
                } else if (take("-")) {
                    e = new Binary("-", e, parseProduct());
                } else {
                    return e;
                }
            }
        }

        private Expression parseProduct() {
            Expression e = parseUnary();
            while (true) {
                if (take("*")) {
                    e = new Binary("*", e, parseUnary());
                } else if (take("/")) {
                    e = new Binary("/", e, parseUnary());
                } else if (take("%")) {
                    e = new Binary("%", e, parseUnary());
                } else {
                    return e;
                }
            }
        }

        private Expression parseUnary() {
            // Unary ops nest, so --2 is 2 and !!5 is 1. A minus sign is always a Unary node, never
            // part of a number literal.
            if (take("-")) {
                return new Unary('-', parseUnary());
            } else if (take("!")) {
                return new Unary('!', parseUnary());
            }
            return parsePrimary();
        }

        private Expression parsePrimary() {
            skipSpace();
            if (take("(")) {
                Expression e = parseOr();
                if (!take(")")) {
                    throw new IllegalArgumentException("missing )");
                }
                return e;
            }
            char c = mText.charAt(mPos);
            if (c == '\'') {
                // There are no escapes: the string ends at the next quote, so a literal can't
                // contain a quote.
                int end = mText.indexOf('\'', mPos + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("missing '");
                }
                String s = mText.substring(mPos + 1, end);
                mPos = end + 1;
                return new Str(s);
            } else if (c == '#' || c == '@') {
                // Names take letters, digits, _ and dots, so #obj.count is a single name; a bare #
                // or @ fails.
                int start = ++mPos;
                while (mPos < mText.length() && (Character.isLetterOrDigit(mText.charAt(mPos))
                        || mText.charAt(mPos) == '_' || mText.charAt(mPos) == '.')) {
                    mPos++;
                }
                if (start == mPos) {
                    throw new IllegalArgumentException("missing variable name");
                }
                String name = mText.substring(start, mPos);
                return c == '#' ? new NumVar(name) : new StrVar(name);
            }
            int start = mPos;
            // Only digits and dots form a number: there are no signs or exponents, and a second
            // dot makes parseDouble throw.
            while (mPos < mText.length()
                    && (Character.isDigit(mText.charAt(mPos)) || mText.charAt(mPos) == '.')) {
                mPos++;
            }
            if (start == mPos) {
                throw new IllegalArgumentException("unexpected " + mText.substring(start));
            }
            return new Num(Double.parseDouble(mText.substring(start, mPos)));
        }
    }
}

/*
 * Parses a token list into generator code by recursive descent. syntax() tokenizes the source and
 * hands the tokens to instanceDomainWrapper, which parses statements one at a time.
 * appendStatementCode dispatches on each statement's leading keyword, and the expression methods
 * descend from || down to unary operators and built-in calls, each returning a Storage that
 * describes a value or an instruction. The symbol table and generator come from the Generator
 * passed to syntax() and are shared by every step, and all parsing consumes tokens from the front
 * of scan. Control flow (if, while, for, once) is emitted as jumps to label storages placed with
 * setTarget. A SyntaxError aborts only the current statement: its message is collected and skip()
 * resumes after the next ';', '}' or ')'.
 */
package compiler;

import audio.TargetDataPipe;

import melroTia.GBL;

import java.util.ArrayList;

/**
 * Holds the parse state of one syntax() call. scan, lastTaken and the error fields are reset at
 * the start of each call, so calls on one instance must not overlap.
 */
public class Syntax {
   // tokens still waiting to be parsed
   ArrayList<Token> scan;

   /**
    * Taken from the generator in syntax(). It is null until then, so no parse method can run
    * before syntax().
    */
   private SymbolTable symbolTable;
   private Generator generator;
   /**
    * Accumulates one 'SyntaxError: ...' line per failed statement and is reset at each syntax()
    * call.
    */
   private String explanation;
   /**
    * Set when the domain index is negative or when any token is flagged with error after parsing.
    */
   private boolean hasError;
   private ArrayList<Token> resultingTokens;

   // ---------------------

   private Token peek() {
      if (scan.isEmpty())
         return null;
      return scan.get(0);
   }

   /**
    * The most recently consumed token. syntaxErrorIfNot reports Unexpected EOF at it once scan is
    * empty, and skip() flags it when input runs out.
    */
   Token lastTaken = null;

   /**
    * Consumes and returns the front token, also recording it in lastTaken, or returns null without
    * changing lastTaken when nothing is left.
    */
   private Token take() {
      if (!scan.isEmpty()) {
         lastTaken = scan.get(0);
         scan.remove(0);
         return lastTaken;
      }
      return null;
   }

   // --------------------

   private void syntaxError(Token t, String where) {
      // Always throws, so no code after a call runs. instanceDomainWrapper catches the SyntaxError
      // once per statement and the parse resumes after skip().
      throw new SyntaxError(t, where);
   }

   /**
    * Throws unless the front token matches expected under lookingAt's rules. It never consumes, so
    * callers follow it with take(). Example: if scan is empty after 'x = 1', syntaxErrorIfNot(";")
    * reports Unexpected EOF at the token '1'.
    */
   private void syntaxErrorIfNot(String expected) {
      if (!scan.isEmpty() && lookingAt(expected)) {
         return;
      } else {
         // 'I' is the identifier pattern, so the message spells it out in words.
         if ("I".equals(expected))
            expected = "Identifier";
         Token t = peek();
         if (t != null) {
            syntaxError(t, "Expected '" + expected + "'" + " but got '" + t.str + "'");
         } else {
            syntaxError(lastTaken, "Unexpected EOF");
         }
      }
   }

   /**
    * Matches the front token against a pattern: 'I' matches any identifier token, '#' any
    * constant, 'S' any string literal, and anything else only the token's exact text. Exact text
    * matching keeps a test for 'sin' from matching 'sinh'.
    */
   private boolean lookingAt(String fmt) {
      if (scan.isEmpty())
         return false;
      if (fmt.equals("I") && peek() instanceof TokenIdent) {
         return true;
      }
      if (fmt.equals("#") && peek() instanceof TokenConstant) {
         return true;
      }
      if (fmt.equals("S") && peek() instanceof TokenString) {
         return true;
      }
      if (fmt.equals(peek().str)) {
         return true;
      }
      return false;
   }

   // --------------------

   private Storage getRangeOf(Storage s) {
      // Works on an alias, so indexing or slicing changes the alias's addr, size and operands but
      // not the declared symbol's.
      Storage rval = symbolTable.makeAlias(s);

      if (!s.isArray) {
         syntaxError(peek(), "Illegal Array Access");
      }

      // Precondition: the caller has already seen '[' as the front token.
      take(); // [
      Token t = peek();
      Storage sindex = getExpr();

      // a[i] selects one element by an index computed at run time, while a[hi:lo] takes a slice
      // whose bounds must both be constant.
      if (lookingAt(":")) // two forms
      {
         if (!sindex.isConstant)
            syntaxError(t, "Range must be constant");

         take();
         Token t1 = peek();
         Storage lb = getExpr();

         if (!lb.isConstant) {
            syntaxError(t1, "range must be constant");
         }

         int lower = (int) symbolTable.realValueOf(lb);
         int upper = (int) symbolTable.realValueOf(sindex);

         // Element indices become slot offsets, because every element occupies two slots in
         // memory, as the array-literal copy in getBuiltIn shows.
         lower = lower * 2;
         upper = upper * 2;

         // Either bound order is accepted. Example: a[5:2] gives lower=4 and upper=10; a[2:5]
         // gives lower=10 and upper=4, which the swap turns into the same pair.
         if (lower > upper) {
            int tmp = upper;
            upper = lower;
            lower = tmp;
         }

         // upper is the slot offset of the last selected element and must be below the size in
         // slots. Both bound tokens are flagged so the whole range is marked.
         if (upper >= rval.size) {
            t.error = true;
            t1.error = true;
            syntaxError(t1, "out of range");
         }

         // A one-element slice such as a[3:3] becomes a scalar view.
         rval.isArray = (lower != upper);

         // Example: a[5:2] on an array at addr 100 gives addr 104 and size 10-4+2=8 slots, which
         // covers the four elements 2 through 5.
         rval.addr += lower;
         rval.size = upper - lower + 2;

         syntaxErrorIfNot("]");
         take();
      } else {
         syntaxErrorIfNot("]");
         take();
         // The runtime index is parked in arg0. getBuiltIn turns an array alias that carries arg0
         // into a LOAD node.
         rval.arg0 = sindex;
      }
      return rval;
   }

   // --------------------

   private Storage getLval() { // Identifiers only Can be Assigned!
      // Only a declared identifier, optionally indexed or sliced, can be an lvalue. An unknown
      // name raises Undefined.
      syntaxErrorIfNot("I");

      Token t = take();
      Storage s = symbolTable.find(t);

      if (s == null) {
         syntaxError(t, "Undefined:" + t.str);
      }

      if (lookingAt("[")) {
         s = getRangeOf(s);
      }

      return s;
   }

   // --------------------

   private Storage getArg() {
      // Parses one parenthesised expression. It serves both as a call argument and for grouping in
      // getUnary.
      syntaxErrorIfNot("(");
      take();

      Storage s = getExpr();

      syntaxErrorIfNot(")");
      take();

      return s;
   }

   private Storage getCloseAudioFile() {
      // Statement form audioClose(handle). Unlike the value-returning audio calls, it appends its
      // own instruction.
      Storage s = generator.getInstructionStorage(OpCodes.AUDIOCLOSE);
      // Consumes the keyword token the caller matched.
      take();
      syntaxErrorIfNot("(");
      take();

      Storage handle = getExpr();

      syntaxErrorIfNot(")");
      take();

      s.arg0 = handle;

      generator.appendCode(s);

      return s;
   }

   private Storage getWriteAudioData() {
      // Statement form audioWriteData(handle, data). Both operands are full expressions, and the
      // instruction is appended here.
      Storage s = generator.getInstructionStorage(OpCodes.AUDIOWRITEDATA);

      take();
      syntaxErrorIfNot("(");
      take();

      Storage handle = getExpr();
      syntaxErrorIfNot(",");
      take();

      Storage stereo = getExpr();

      syntaxErrorIfNot(")");
      take();

      s.arg0 = handle;
      s.arg1 = stereo;

      generator.appendCode(s);

      return s;
   }

   private Storage getReadAudioData() {
      // Value form: the instruction is returned rather than appended, and it is marked complex so
      // the surrounding expression treats the result as complex.
      Storage s = generator.getInstructionStorage(OpCodes.AUDIOREADDATA);

      take();
      syntaxErrorIfNot("(");
      take();

      Storage handle = getExpr();
      syntaxErrorIfNot(")");
      take();

      s.arg0 = handle;
      s.isComplex = true;

      return s;
   }

   private Storage getGetAudioFormat() {
      // Value form like audioReadData: one handle argument, with the result marked complex.
      Storage s = generator.getInstructionStorage(OpCodes.AUDIOGETFORMAT);

      take();
      syntaxErrorIfNot("(");
      take();

      Storage handle = getExpr();
      syntaxErrorIfNot(")");
      take();

      s.arg0 = handle;
      s.isComplex = true;

      return s;
   }

   private Storage getReadAudioFile() {
      // The file name must be a string literal. It is stored through saveString and referenced by
      // arg0.
      Storage s = generator.getInstructionStorage(OpCodes.AUDIOREADFILE);

      take();
      syntaxErrorIfNot("(");
      take();

      if (!lookingAt("S")) {
         // syntaxError throws, so the cast below runs only on a TokenString.
         syntaxError(take(), "expected file name");
      }

      TokenString ts = (TokenString) take();
      Storage name = generator.saveString(ts.value);

      s.arg0 = name;
      s.isComplex = false;

      syntaxErrorIfNot(")");
      take();

      return s;
   }

   private Storage getReadMixer() {
      // Accepts audioReadMixer(name) or audioReadMixer(expr, name). A leading token that is not a
      // string is parsed as the expression and must be followed by a comma.
      Storage s = generator.getInstructionStorage(OpCodes.AUDIOREADMIXER);

      take();
      syntaxErrorIfNot("(");
      take();

      Storage speedAndStuff = null;
      if (!lookingAt("S")) {
         speedAndStuff = getExpr();
         syntaxErrorIfNot(",");
         take();
      }



      if (!lookingAt("S")) {
         syntaxError(take(), "expected mixer name");
      }

      TokenString ts = (TokenString) take();

      // The mixer name is checked against the mixers TargetDataPipe reports at compile time, and
      // the error message lists them.
      if (!TargetDataPipe.isAvailableMixer(ts.value)) {
         syntaxError(ts,
               "Available Mixers:" + TargetDataPipe.getAvailableMixers());
      }

      Storage name = generator.saveString(ts.value);

      // arg0 stays null when the optional expression is absent.
      s.arg0 = speedAndStuff;
      s.arg1 = name;
      s.isComplex = false;

      syntaxErrorIfNot(")");
      take();

      return s;
   }

   private Storage getWriteAudioFile() {
      // Accepts audioWriteFile(expr) or audioWriteFile(expr, "name"). arg1 is null when no name is
      // given.
      Storage s = generator.getInstructionStorage(OpCodes.AUDIOWRITEFILE);

      take();
      syntaxErrorIfNot("(");
      take();

      Storage speedAndStuff = getExpr();

      Storage name = null;

      if (lookingAt(",")) // and maybe a file name
      {
         take();

         if (!lookingAt("S")) {
            syntaxError(take(), "expected file name");
         }

         TokenString ts = (TokenString) take();
         name = generator.saveString(ts.value);
      }

      syntaxErrorIfNot(")");
      take();

      s.arg0 = speedAndStuff;
      s.arg1 = name;
      s.isComplex = false;

      return s;
   }

   private Storage getPrint(String atEOL) {
      // Builds a chain that starts from a NOP. Each makePRINTS or makePRINT call receives the
      // previous storage and returns the next, and atEOL is printed last when it is non-empty.
      // Commas between items are optional, and the statement's ';' is consumed here.
      Storage s = generator.getInstructionStorage(OpCodes.NOP);

      take();
      syntaxErrorIfNot("(");

      // t is the '(' token, used as the error location for an empty argument list.
      Token t = take();

      if (lookingAt(")"))
         syntaxError(t, "print expected SOME args!");

      int count = 0;
      // Example: println("x=", x) chains NOP, then PRINTS "x=", then PRINT x, then PRINTS with a
      // newline.
      while (!scan.isEmpty() && !lookingAt(")")) {
         count++;
         if (lookingAt("S")) {
            s = generator.makePRINTS(s, ((TokenString) peek()).value);
            take();
         } else {
            Storage val = getExpr();
            s = generator.makePRINT(s, val);
         }

         if (lookingAt(",")) {
            take();
         }
      }

      if (!atEOL.equals("")) {
         s = generator.makePRINTS(s, atEOL);
      }

      syntaxErrorIfNot(")");
      take();

      syntaxErrorIfNot(";");
      take();

      return s;
   }

   /**
    * Parses name(a, b) into one instruction with two operands. It neither appends the instruction
    * nor consumes a trailing ';'.
    */
   Storage makeInvoke2(int op) {
      take();

      syntaxErrorIfNot("(");
      take();

      Storage a = getExpr();

      syntaxErrorIfNot(",");
      take();

      Storage b = getExpr();

      syntaxErrorIfNot(")");
      take();

      Storage s = generator.getInstructionStorage(op, a, b);

      return s;
   }

   /**
    * Parses name(expr) for a scalar argument only. isComplex sets whether the result is treated as
    * complex; nothing is appended.
    */
   Storage makeInvoke1(int op, boolean isComplex) {
      Token t = take();
      Storage a = getArg();

      if (a.isArray)
         syntaxError(t, "arg must be scaler");

      Storage s = generator.getInstructionStorage(op, a);
      s.isComplex = isComplex;

      return s;
   }

   /**
    * Parses name() with no arguments, so the instruction gets a null operand.
    */
   Storage makeInvoke0(int op, boolean isComplex) {
      take();

      syntaxErrorIfNot("(");
      take();

      syntaxErrorIfNot(")");
      take();

      Storage s = generator.getInstructionStorage(op, null);
      s.isComplex = isComplex;

      return s;
   }

   /**
    * Parses a primary: a built-in call, an array literal or an identifier. Keywords are tested by
    * exact token text, so a name spelled like a built-in is always parsed as that built-in, and
    * only unmatched input falls through to the identifier case.
    */
   private Storage getBuiltIn() {
      Storage s = null;

      // dot(a, b) requires two array operands, and the result is complex if either operand is.
      if (lookingAt("dot")) {
         Token t = take();

         syntaxErrorIfNot("(");
         take();

         Storage a = getExpr();

         if (!a.isArray)
            syntaxError(t, "Expected array as arg");

         syntaxErrorIfNot(",");

         // t is the ',' token here, so an error on the second operand points at it.
         t = take();
         Storage b = getExpr();

         if (!b.isArray)
            syntaxError(t, "Expected array as arg");

         syntaxErrorIfNot(")");
         take();

         s = generator.getInstructionStorage(OpCodes.DOT, a, b);
         s.isComplex = a.isComplex || b.isComplex;

         return s;
      }

      if (lookingAt("dumpSymbols")) {
         return makeInvoke1(OpCodes.DUMPSYMBOLS, true);
      }

      // sizeof yields a new constant holding the element count, which is half the slot size.
      // Example: an array of size 8 gives 4.
      if (lookingAt("sizeof")) {
         Token t = take();
         s = getArg();

         if (s == null)
            syntaxError(t, "can't find sizeof");

         s = symbolTable.add(s.size / 2);
         s.isConstant = true;
         return s;
      }

      // complex(re, im) is evaluated once immediately by executeOneInstruction. The result counts
      // as constant only when both parts are constant.
      if (lookingAt("complex")) {
         s = makeInvoke2(OpCodes.CONSTRUCTC);
         s.isComplex = true;
         generator.executeOneInstruction(s);
         s.isConstant = s.arg0.isConstant && s.arg1.isConstant;
         return s;
      }

      // Array literal {c0, c1, ...}: every element must be constant. The values are copied into a
      // fresh constant array in symbol memory at parse time, not by generated code.
      if (lookingAt("{")) {
         take();
         ArrayList<Storage> vals = new ArrayList<Storage>();

         while (!lookingAt("}") && !scan.isEmpty()) {
            Token marker = peek();

            Storage val = getExpr();

            if (!val.isConstant) {
               syntaxError(marker, "Array init must be constant");
            } else {
               vals.add(val);
            }

            if (lookingAt(",")) {
               take();
            } else if (!lookingAt("}"))
               syntaxError(peek(), "Expected , or }");
         }

         syntaxErrorIfNot("}");
         take();

         Storage s1 = symbolTable.add(false, null);
         s1.isArray = true;
         s1.isConstant = true;
         // Example: {1, 2, 3} expands s1 to 3 elements, and element n is copied into slots addr+2n
         // and addr+2n+1.
         symbolTable.expand(s1, vals.size());

         for (int n = 0; n < vals.size(); n++) {
            double[] mem = symbolTable.getMemory();
            // The literal becomes complex as soon as any element is complex.
            s1.isComplex = s1.isComplex || vals.get(n).isComplex;

            mem[s1.addr + (n * 2)] = mem[vals.get(n).addr];
            mem[s1.addr + (n * 2) + 1] = mem[vals.get(n).addr + 1];
         }

         return s1;
      }

      if (lookingAt("changed")) {
         // changed(x) pairs the operand with a hidden storage in arg1 that starts at NaN. NaN
         // compares unequal to every double, itself included.
         Storage inst = makeInvoke1(OpCodes.CHANGED, false);
         Storage old = symbolTable.add(Double.NaN);
         inst.arg1 = old;
         return inst;
      }

      if (lookingAt("log")) {
         return makeInvoke1(OpCodes.LOG, true);
      }

      if (lookingAt("sqrt")) {
         return makeInvoke1(OpCodes.SQRT, true);
      }

      if (lookingAt("sin2p")) {
         return makeInvoke1(OpCodes.SIN2P, true);
      }

      if (lookingAt("sin")) {
         return makeInvoke1(OpCodes.SIN, true);
      }

      if (lookingAt("audioGetFormat")) {
         return getGetAudioFormat();
      }

      if (lookingAt("audioReadFile")) {
         return getReadAudioFile();
      }

      if (lookingAt("audioReadMixer")) {
         return getReadMixer();
      }

      if (lookingAt("audioReadData")) {
         return getReadAudioData();
      }

      if (lookingAt("audioWriteFile")) {
         return getWriteAudioFile();
      }

      if (lookingAt("cos2p")) {
         return makeInvoke1(OpCodes.COS2P, true);
      }

      if (lookingAt("cos")) {
         return makeInvoke1(OpCodes.COS, true);
      }

      if (lookingAt("sinh")) {
         return makeInvoke1(OpCodes.SINH, true);
      }

      if (lookingAt("cosh")) {
         return makeInvoke1(OpCodes.COSH, true);
      }

      if (lookingAt("exp")) {
         return makeInvoke1(OpCodes.EXP, true);
      }

      if (lookingAt("ejx2p")) {
         return makeInvoke1(OpCodes.EJX2P, true);
      }

      if (lookingAt("ejx")) {
         return makeInvoke1(OpCodes.EJX, true);
      }

      if (lookingAt("tan")) {
         return makeInvoke1(OpCodes.TAN, true);
      }

      if (lookingAt("atan")) {
         return makeInvoke1(OpCodes.ATAN, true);
      }

      if (lookingAt("asin")) {
         return makeInvoke1(OpCodes.ASIN, true);
      }

      if (lookingAt("acos")) {
         return makeInvoke1(OpCodes.ACOS, true);
      }

      if (lookingAt("rand")) {
         // Zero-argument built-ins share makeInvoke0, and their result is marked complex.
         return makeInvoke0(OpCodes.RAND, true);
      }

      if (lookingAt("getTime")) {
         return makeInvoke0(OpCodes.GETTIME, true);
      }

      // fft, ifft and magphz share one path: the result is expanded to the argument's element
      // count rounded up to a power of two.
      if (lookingAt("fft") || lookingAt("ifft") || lookingAt("magphz")) {
         boolean ifft = lookingAt("ifft");
         boolean fft = lookingAt("fft");

         Token t = take();
         boolean isComplex = true;

         Storage a = getArg();
         // Example: a 5-element array has size 10, so sz steps through 1, 2, 4, 8 and the result
         // holds 8 elements.
         int sz = 1;

         // round the size up to a power of two
         while (sz < (a.size / 2)) {
            sz = sz * 2;
         }

         // Only fft and ifft insist on an array. magphz accepts any operand, and the result keeps
         // the operand's array-ness.
         if (ifft) {
            if (!a.isArray) {
               syntaxError(t, "expected an array");
            }

            s = generator.getInstructionStorage(OpCodes.IFFT, a);
         } else if (fft) {
            if (!a.isArray) {
               syntaxError(t, "expected an array");
            }

            s = generator.getInstructionStorage(OpCodes.FFT, a);
         } else {
            s = generator.getInstructionStorage(OpCodes.MAGPHZ, a);
         }

         symbolTable.expand(s, sz);
         s.isComplex = isComplex;
         s.isArray = a.isArray;

         return s;
      }

      if (lookingAt("conj")) {
         // conj requires a complex scalar. The checks come after the instruction is built, and
         // syntaxError throws either way.
         Token t = take();
         Storage a = getArg();
         s = generator.getInstructionStorage(OpCodes.CONJ, a);
         s.isComplex = true;

         if (!a.isComplex)
            syntaxError(t, "arg must be complex");

         if (a.isArray)
            syntaxError(t, "arg must be scaler");

         return s;
      }

      if (lookingAt("abs")) {
         s = makeInvoke1(OpCodes.ABS, true);
         return s;
      }

      if (lookingAt("int")) {
         // int, real and imag yield real-valued results, so isComplex is false for them.
         s = makeInvoke1(OpCodes.INT, false);
         return s;
      }

      if (lookingAt("real")) {
         s = makeInvoke1(OpCodes.REAL, false);
         return s;
      }

      if (lookingAt("imag")) {
         s = makeInvoke1(OpCodes.IMAG, false);
         return s;
      }

      // Anything not matched above must start with an identifier.
      if (!lookingAt("I")) {
         syntaxError(peek(), "Expected value");
         return s; // won't make it, but the compiler don't know dat
      }

      s = getLval();

      // An element read a[i] is rewritten as a LOAD node, with arg0 the array alias and arg1 the
      // index expression. The alias's own operands are cleared so only the LOAD holds the index. A
      // slice carries no arg0 and is returned unchanged.
      if (s.isArray && s.arg0 != null) {
         Storage rval = symbolTable.add(s.isComplex, null);
         rval.setOp(OpCodes.LOAD);
         rval.isArray = false;
         rval.arg0 = s;
         rval.arg1 = s.arg0;
         s.arg0 = null;
         s.arg1 = null;
         return rval;
      }

      return s;
   }

   // --------------------

   private Storage getUnary() {
      // Prefix operators bind tighter than every binary level. A '+' is dropped, while '!' and '-'
      // pass the operand as both arguments of the arithmetic storage.
      if (lookingAt("+")) {
         take();
         return getUnary();
      }

      if (lookingAt("!")) {
         Token t = take();
         Storage s = getUnary();
         Storage r = generator.getArithmeticStorage(t, s, s);
         return r;
      }

      if (lookingAt("-")) {
         Token t = take();

         Storage s = getUnary();

         // The '-' token is retyped to NEG so getArithmeticStorage emits negation rather than
         // subtraction. A non-operator token raises InternalError, which instanceDomainWrapper
         // skips without a message.
         if (t instanceof TokenOperator) {
            ((TokenOperator) t).opcode = OpCodes.NEG;
         } else
            throw new InternalError("negation should be operator token");

         Storage r = generator.getArithmeticStorage(t, s, s);
         return r;
      }

      if (lookingAt("(")) {
         Storage s = getArg();
         return s;
      }

      if (lookingAt("#")) {
         // A numeric literal becomes a symbol-table constant created from its token.
         Token t = take();
         Storage s = symbolTable.add(false, t);
         return s;
      }

      Storage s = getBuiltIn();

      return s;
   }

   // --------------------

   private Storage getProd() {
      Storage s = getUnary(); // can't be sum because of -nesting

      // Left-associative: a/b*c becomes (a/b)*c, each pass feeding the previous result in as the
      // left operand.
      while (lookingAt("*") || lookingAt("/") || lookingAt("%")) {
         boolean mod = lookingAt("%");

         Token o = take();
         Storage s1 = getUnary();
         Storage r = generator.getArithmeticStorage(o, s, s1);

         // A remainder is always real.
         if (mod)
            r.isComplex = false;

         s = r;
      }

      return s;
   }

   // --------------------

   private Storage getSum() {
      Storage s = getProd();

      // Binary + and - bind looser than the product level, so a-b*c subtracts the product.
      while (lookingAt("+") || lookingAt("-")) {
         Token o = take();

         Storage s1 = getProd();
         Storage r = generator.getArithmeticStorage(o, s, s1);

         s = r;
      }

      return s;
   }

   // --------------------

   private Storage getShifts() {
      Storage s = getSum();

      // The shift level sits between sums and comparisons, so 1+2<<3 is (1+2)<<3.
      while (lookingAt("<<") || lookingAt(">>")) {
         Token o = take();

         Storage s1 = getSum();
         Storage r = generator.getArithmeticStorage(o, s, s1);

         s = r;
      }

      return s;
   }

   // --------------------

   private Storage getINEQ() {
      Storage s = getShifts();

      // Comparisons bind looser than shifts and give real results even for complex operands.
      while (lookingAt("<") || lookingAt("<=") || lookingAt(">=") || lookingAt(">")) {
         Token o = take();

         Storage s1 = getShifts();
         Storage r = generator.getArithmeticStorage(o, s, s1);
         r.isComplex = false;

         s = r;
      }

      return s;
   }

   // --------------------

   private Storage getEQ() {
      Storage s = getINEQ();

      // Equality binds looser than ordering, so a<b==c<d compares the results of the two
      // comparisons.
      while (lookingAt("==") || lookingAt("!=")) {
         Token o = take();
         Storage s1 = getINEQ();
         Storage r = generator.getArithmeticStorage(o, s, s1);
         r.isComplex = false;

         s = r;
      }

      return s;
   }

   // --------------------

   private Storage getAND() {
      Storage s = getEQ();

      // && binds tighter than ||, so a||b&&c parses as a||(b&&c). Both give real results.
      while (lookingAt("&&")) {
         Token o = take();

         Storage s1 = getEQ();
         Storage r = generator.getArithmeticStorage(o, s, s1);
         r.isComplex = false;

         s = r;
      }

      return s;
   }

   // --------------------

   private Storage getOR() {
      Storage s = getAND();

      while (lookingAt("||")) {
         Token o = take();

         Storage s1 = getAND();
         Storage r = generator.getArithmeticStorage(o, s, s1);
         r.isComplex = false;

         s = r;
      }

      return s;
   }

   // --------------------

   private Storage getExpr() {
      // Entry to the precedence chain, whose lowest level is ||.
      return getOR();
   }

   /**
    * Emits the loop as: init; loop: GOTOIF cond body; GOTO exit; iter: step; GOTO loop; body:
    * statement; GOTO iter; exit:. The step is parsed before the body, so its code sits ahead of
    * the body and is reached by the jump that ends each pass.
    */
   private Storage getFor() {
      Storage sinit = null;
      Storage swhile = null;
      Storage siter = null;
      Storage body = null;

      // Variables declared in the init clause are scoped to the loop and dropped at popScope.
      symbolTable.pushScope();

      take(); // for
      syntaxErrorIfNot("(");
      take();

      Storage loop = symbolTable.add(false, null); // pretension loop
      Storage iter = symbolTable.add(false, null); // for iteration
      body = symbolTable.add(false, null); // for body
      Storage exit = symbolTable.add(false, null); // for exit

      // The init clause may be a declaration, an assignment or empty.
      if (!lookingAt(";")) {
         if (lookingAt("double") || lookingAt("fixed") || lookingAt("complex")) {
            sinit = getDeclaration(null);
         } else {
            sinit = getAssign();
         }
      }

      generator.appendCode(sinit);

      syntaxErrorIfNot(";");
      take();

      // The condition is required, and an empty one fails inside getExpr.
      swhile = getExpr();

      // -------- PRETENSION

      generator.setTarget(loop);
      Storage expr = generator.getInstructionStorage(OpCodes.GOTOIF, swhile, body);
      generator.appendCode(expr);

      expr = generator.getInstructionStorage(OpCodes.GOTO, exit);
      generator.appendCode(expr);

      syntaxErrorIfNot(";");
      take();

      // The step clause may be empty, in which case siter stays null.
      if (!lookingAt(")"))
         siter = getAssign();

      generator.setTarget(iter);

      generator.appendCode(siter);
      generator.appendCode(generator.getInstructionStorage(OpCodes.GOTO, loop));

      // ---------

      syntaxErrorIfNot(")");
      take();

      generator.setTarget(body);

      Storage statements = appendStatementCode();

      if (statements == null)
         syntaxError(null, "Missing Statement");

      generator.appendCode(generator.getInstructionStorage(OpCodes.GOTO, iter));

      generator.setTarget(exit);

      symbolTable.popScope();

      // ---------------------
      return generator.getInstructionStorage(OpCodes.NOP); // for
   }

   private Storage getOnce() {
      // Emits ONCE with a target placed right after the statement, which lets the ONCE instruction
      // jump past the statement.
      take(); // once

      Storage shortcut = symbolTable.add(false, null);
      Storage inst = generator.getInstructionStorage(OpCodes.ONCE, shortcut);
      generator.appendCode(inst);
      appendStatementCode();

      generator.setTarget(shortcut);

      return generator.getInstructionStorage(OpCodes.NOP); // once
   }

   private Storage getWhile() {
      // Emits: loop: GOTOIFNOT cond ifNot; statement; GOTO loop; ifNot:.
      take(); // While
      syntaxErrorIfNot("(");
      take();
      Storage swhile = getExpr();
      syntaxErrorIfNot(")");
      take();

      Storage loop = symbolTable.add(false, null);
      Storage ifNot = symbolTable.add(false, null);

      generator.setTarget(loop);
      Storage expr = generator.getInstructionStorage(OpCodes.GOTOIFNOT, swhile, ifNot);
      generator.appendCode(expr);

      Storage statements = appendStatementCode();

      if (statements == null)
         syntaxError(null, "while expected statement");

      generator.appendCode(generator.getInstructionStorage(OpCodes.GOTO, loop));

      generator.setTarget(ifNot);

      return generator.getInstructionStorage(OpCodes.NOP); // While
   }

   // --------------------

   private Storage getAssign() {
      // Handles =, += and -=. The read-only checks run after the value is parsed, so their errors
      // point at the operator token.
      Storage s = getLval();

      if (lookingAt("+=") || lookingAt("-=") || lookingAt("=")) {
         Token t = take();
         Storage v = getExpr();

         if (s.isInput)
            syntaxError(t, "Inputs are read only");

         if (s.isParameter)
            syntaxError(t, "Parameters are read only");

         if (s.isSlider)
            syntaxError(t, "Sliders are read only");

         Storage rval = generator.getAssignStorage(t, s, v);

         // getAssignStorage signals an unacceptable target and value combination by returning
         // null.
         if (rval == null)
            syntaxError(t, "illegal assignment");

         return rval;
      } else {
         syntaxError(peek(), "Expected = or += or -=");
      }
      return null;
   }

   /**
    * Turns a before.after precision token into fixed-point limits: toInt is 2^after and
    * maxAbsValue is 2^(before-1+after)-1. Example: 8.4 gives toInt 16 and maxAbsValue 2^11-1 =
    * 2047. A null token leaves s unchanged.
    */
   private void parsePrecision(Token precision, Storage s) {
      if (precision == null) {
         return;
      }

      // The token text is split at the dot, and anything other than exactly two parts is rejected.
      String[] parts = precision.str.split("\\.");

      if (parts.length != 2) {
         syntaxError(precision, "Precision must be of the form \"#.#\"");
      }

      int before = 0;
      int after = 0;

      try {
         before = Integer.valueOf(parts[0]);
         after = Integer.valueOf(parts[1]);
      } catch (NumberFormatException e) {
         syntaxError(precision, "Precision must be of"
               + "the form \"#.#\"");
      }

      // The total bit count must stay below 52, which also keeps the 1L shifts well inside a long.
      if (before + after >= 52) {
         syntaxError(precision, "ERROR: Too Many Bits");
      }

      // At least one integer bit is required, because before-1 is used as a shift count below.
      if (before < 1) {
         syntaxError(precision, "ERROR: Integer bits must be > 0");
      }

      long maxAbsValue = (1L << ((before - 1) + after)) - 1;
      long toInt = 1L << after;

      s.toInt = toInt;
      s.maxAbsValue = maxAbsValue;
   }

   /**
    * Declares a read-only slider or parameter, only in the outermost block and optionally typed
    * 'double'. A slider needs an initial value while a parameter may omit it. The declaration, or
    * its initialising assignment, is appended here and the ';' consumed.
    */
   private Storage getSliderOrParam() {
      Storage s = null;
      boolean isSlider = lookingAt("slider");

      Token asgnToken = null;
      Storage iValExpr = null;

      Token typeToken = take();

      if (symbolTable.inNestedBlock()) {
         syntaxError(typeToken, "must be in outer block");
      }

      if (lookingAt("double")) {
         take();
      }

      syntaxErrorIfNot("I");
      Token itkn = take();

      if (lookingAt("=")) {
         asgnToken = take();
         iValExpr = getExpr();
      } else if (isSlider) {
         syntaxError(peek(), "expected initial value");
      }

      // The symbol is added only after the initialiser is parsed, so the initialiser cannot refer
      // to the new name.
      s = symbolTable.add(false, itkn);
      s.isSlider = isSlider;
      s.isParameter = !isSlider;

      if (iValExpr != null) {
         s = generator.getAssignStorage(asgnToken, s, iValExpr);
      }

      syntaxErrorIfNot(";");
      take();

      generator.appendCode(s);

      return s;
   }

   /**
    * Parses an expression that must be constant and non-negative, and returns realValueOf it.
    */
   private double getConstantExpression() {
      Token t = peek();
      Storage size = getExpr();

      if (!size.isConstant) {
         syntaxError(t, "must be constant");
      }

      double sz = symbolTable.realValueOf(size);

      if (sz < 0) {
         syntaxError(t, "array must have positive size");
      }

      return sz;
   }

   /**
    * Declares an input port in the outermost block. Ports of the same name share one net storage:
    * if one exists, the input adopts its addr and size after shape checks; otherwise the new input
    * is registered as the net storage. Fixed precision is refused because it comes from the
    * driving output.
    */
   private Storage getInput() {
      Storage s = null;

      Token typeToken = take();

      if (symbolTable.inNestedBlock()) {
         syntaxError(typeToken, "must be in outer block");
      }

      boolean isComplex = lookingAt("complex");

      if (isComplex)
         take();

      boolean isFixed = lookingAt("fixed");

      if (isFixed) {
         syntaxError(peek(), "Inputs inherit precision from driving output");
      }

      if (lookingAt("double"))
         take();

      if (lookingAt("#")) {
         syntaxError(peek(), "Inputs inherit precision from driving output");
      }

      syntaxErrorIfNot("I");
      Token itkn = take();

      // Any visible symbol of that name counts as a redefinition, separately from the port lookup
      // below.
      if (symbolTable.find(itkn) != null) {
         syntaxError(itkn, "Redefinition of identifier");
      }

      Storage already = symbolTable.getNetStorage((TokenIdent) itkn);

      if (!lookingAt("[")) {
         s = symbolTable.add(isComplex, itkn);
         s.isInput = true;

         if (already != null) {
            if (s.isArray != already.isArray) {
               syntaxError(itkn, "incompatible ports");
            }

            if (s.size != already.size) {
               syntaxError(itkn, "incompatible port sizes");
            }

            s.addr = already.addr;
            s.size = already.size;
         }
      } else {
         take();

         // 'input x[];' takes its size from an existing port and is refused when none exists.
         if (lookingAt("]")) {
            take();
            s = symbolTable.add(isComplex, itkn);
            s.isInput = true;
            s.isArray = true;

            if (already == null) {
               syntaxError(itkn, "cannot have unsized feedback input");
            }

            s.addr = already.addr;
            s.size = already.size;
         } else {
            int sz = (int) getConstantExpression();

            if (sz < 0) {
               syntaxError(itkn, "size must be positive");
            }

            // Port storages hold two slots per element, hence size/2 against the declared element
            // count. Example: an existing 8-slot port matches input x[4].
            if ((already != null) && (already.size / 2 != sz)) {
               syntaxError(itkn, "port sizes don't match");
            }

            syntaxErrorIfNot("]");
            take();

            s = symbolTable.add(isComplex, itkn);
            s.isInput = true;
            s.isArray = true;

            // expand runs before the addr and size copy, so a matched port ends up with the shared
            // addr and size.
            symbolTable.expand(s, sz);

            if (already != null) {
               s.addr = already.addr;
               s.size = already.size;
            }
         }
      }

      if (already == null) {
         symbolTable.addNetStorage(s);
      }

      s.isComplex = isComplex;

      // Unlike getOutput, this consumes the ';'.
      syntaxErrorIfNot(";");
      take();

      return s;
   }

   /**
    * Declares an output port: optional 'complex', 'fixed', 'double' and precision, then a name, an
    * optional [size] or [] and an optional initialiser. An unsized array takes its element count
    * from the initialiser. The output joins an existing net storage of that name or registers
    * itself, and an initialiser is appended as an assignment.
    */
   private Storage getOutput() {
      Storage s = null;
      boolean isUnsized = false;
      boolean isArray = false;
      int size = 1;
      Token precision = null;

      Token asgnToken = null;
      Storage value = null;

      Token typeToken = take();

      if (symbolTable.inNestedBlock()) {
         syntaxError(typeToken, "must be in outer block");
      }

      boolean isComplex = lookingAt("complex");

      if (isComplex)
         take();

      boolean isFixed = lookingAt("fixed");

      if (isFixed)
         take();

      if (lookingAt("double"))
         take();

      // A precision token is valid only after 'fixed' or 'complex'.
      if (lookingAt("#")) {
         if ((isFixed || isComplex) == false) {
            syntaxError(peek(), "doubles can't have precision");
         }

         precision = take();
      }

      syntaxErrorIfNot("I");
      Token itkn = take();

      if (symbolTable.find(itkn) != null) {
         syntaxError(itkn, "Redefinition of identifier");
      }

      Storage already = symbolTable.getNetStorage((TokenIdent) itkn);

      if (lookingAt("[")) {
         take();
         isArray = true;

         if (lookingAt("]")) {
            isUnsized = true;
         } else {
            size = (int) getConstantExpression();
         }

         syntaxErrorIfNot("]");
         take();
      }

      if (lookingAt("=")) {
         asgnToken = take();
         value = getExpr();

         // Example: output y[] = {1, 2, 3}; gets size 6/2 = 3 from the literal's slot count.
         if (isUnsized) {
            isUnsized = false;
            size = value.size / 2;
         }

         if (isArray != value.isArray) {
            syntaxError(asgnToken, " illegal initializer");
         }
      }

      // This only checks for ';' and leaves it in scan, where the next statement call consumes it
      // as an empty statement.
      syntaxErrorIfNot(";");

      if (isUnsized)
         syntaxError(itkn, "outputs cannot be unsized");

      s = symbolTable.add(isComplex, itkn);
      s.isOutput = true;
      s.isArray = isArray;

      // Size 1 leaves the storage as the symbol table added it.
      if (size != 1) {
         symbolTable.expand(s, size);
      }

      if (precision != null) {
         if ((isFixed || isComplex) == false) {
            syntaxError(precision, " doubles can't take precision");
         }

         parsePrecision(precision, s);
      } else if (isFixed) {
         s.maxAbsValue = Integer.MAX_VALUE;
         s.toInt = 1;
      }

      if (already != null) {
         if (already.isArray != isArray) {
            syntaxError(itkn, "port types don't match");
         }

         // The comparison is in elements, because the existing port's size is in slots.
         if (already.size / 2 != size) {
            syntaxError(itkn, "port sizes don't match");
         }

         s.addr = already.addr;
         s.size = already.size;
      } else {
         symbolTable.addNetStorage(s);
      }

      if (value != null) {
         s = generator.getAssignStorage(asgnToken, s, value);
         generator.appendCode(s);
      }

      return s;
   }

   /**
    * Parses a declaration after an optional type keyword and precision: a name, an optional [size]
    * or [] and an optional initialiser. It returns the assignment storage when there is an
    * initialiser and the declared symbol otherwise. The caller appends the result and consumes the
    * ';'.
    */
   private Storage getDeclaration(Token ioToken) {
      Token precision = null;
      Storage si = null;

      boolean isComplex = lookingAt("complex");
      boolean isDouble = lookingAt("double");
      boolean isFixed = lookingAt("fixed");

      // At most one type keyword is taken, since the front token can match only one of the three.
      if (isComplex | isDouble | isFixed) {
         take();
      }

      if (lookingAt("#")) {
         precision = take();
      }

      // -----------------------------------------

      syntaxErrorIfNot("I");
      Token itkn = take();

      if ((precision != null) && isDouble) {
         syntaxError(precision, "doubles cannot have a precision");
      }

      Storage s = symbolTable.find(itkn);

      // A name visible from any enclosing scope may not be declared again.
      if (s != null) {
         syntaxError(itkn, "Hides Previous Variable");
      } else {
         s = symbolTable.add(isComplex, itkn);
      }

      if (isFixed || (precision != null)) {
         if (precision != null) {
            parsePrecision(precision, s);
         } else {
            s.maxAbsValue = Integer.MAX_VALUE;
            s.toInt = 1;
         }
      }

      // -----------------------------------------
      // -----------------------------------------
      // -----------------------------------------

      int sz = 1;
      boolean unsized = false;

      if (lookingAt("[")) {
         take();
         s.isArray = true;

         if (lookingAt("]")) {
            unsized = true;
         } else {
            Token t = peek();

            Storage size = getExpr();

            if (!size.isConstant) {
               syntaxError(t, "size must be constant");
            }

            sz = (int) symbolTable.realValueOf(size);

            if (sz < 0) {
               syntaxError(t, "array must have positive size");
            }
         }

         syntaxErrorIfNot("]");

         Token mayBeErrorHere = take();

         // a[] is allowed only when an initialiser follows to supply the size.
         if (unsized && (!lookingAt("="))) {
            syntaxError(mayBeErrorHere, "Array must have explicit size");
         }

         symbolTable.expand(s, sz);
      }

      if (s.isArray) {
         symbolTable.expand(s, sz);
      }

      // -----------------------------------------
      // -----------------------------------------
      // -----------------------------------------

      if (lookingAt("=")) {
         Token t = take();
         si = getExpr();

         // Example: double a[] = {1, 2}; expands a to 4/2 = 2 elements before the assignment is
         // built.
         if (unsized) {
            symbolTable.expand(s, si.size / 2);
         }

         Storage rval = generator.getAssignStorage(t, s, si);

         return rval;
      } else {
         return s;
      }
   }

   /**
    * Emits: GOTOIFNOT cond ifNot; then-statement; GOTO endIf; ifNot: optional else-statement;
    * endIf:. The '(' is only checked here, and getExpr parses the parenthesised condition itself
    * through getUnary.
    */
   private Storage getIf() {
      take(); // if
      syntaxErrorIfNot("(");

      Storage ifNot = symbolTable.add(false, null);
      Storage endIf = symbolTable.add(false, null);

      Storage expr = getExpr();
      expr = generator.getInstructionStorage(OpCodes.GOTOIFNOT, expr, ifNot);
      generator.appendCode(expr);

      appendStatementCode();

      generator.appendCode(
            generator.getInstructionStorage(OpCodes.GOTO, endIf));

      generator.setTarget(ifNot);

      if (lookingAt("else")) {
         take();
         appendStatementCode();
      }

      generator.setTarget(endIf);

      return generator.getInstructionStorage(OpCodes.NOP);
   }

   /**
    * Parses one statement, appending its code to the generator, and returns a storage for it. The
    * leading token picks the form, and anything unmatched is parsed as an assignment. sleep,
    * trigger, rotate, repaint, loadArrayValues and halt only check for ';' and leave it, so the
    * next call consumes it as an empty statement.
    */
   private Storage appendStatementCode() {
      Storage s = null;

      if (lookingAt("slider")) {
         return getSliderOrParam();
      }

      if (lookingAt("parameter")) {
         return getSliderOrParam();
      }

      if (lookingAt("input")) {
         return getInput();
      }

      if (lookingAt("output")) {
         return getOutput();
      }

      // At the start of a statement 'complex' means a declaration. The complex(...) constructor is
      // reached only inside expressions.
      if (lookingAt("complex") || lookingAt("double") || lookingAt("fixed")) {
         Token ioToken = null;

         s = getDeclaration(ioToken);
         syntaxErrorIfNot(";");
         take();
         generator.appendCode(s);
         return s;
      }

      if (lookingAt("print")) {
         s = getPrint("");
         generator.appendCode(s);
         return s;
      }

      if (lookingAt("println")) {
         s = getPrint("\n");
         generator.appendCode(s);
         return s;
      }

      if (lookingAt("while")) {
         s = getWhile();
         return s;
      }

      if (lookingAt("sleep")) {
         s = makeInvoke1(OpCodes.SLEEP, true);
         syntaxErrorIfNot(";");
         generator.appendCode(s);
         return s;
      }

      if (lookingAt("trigger")) {
         s = makeInvoke1(OpCodes.TRIGGER, true);
         syntaxErrorIfNot(";");
         generator.appendCode(s);
         return s;
      }

      if (lookingAt("rotate")) {
         Token t = peek();
         s = makeInvoke2(OpCodes.ROTATE);

         // rotate(array, n) requires n to be a real scalar.
         if (!s.arg0.isArray) {
            syntaxError(t, "expected array as first arg 1");
         }

         if (s.arg1.isArray) {
            syntaxError(t, "second arg must be number 1");
         }

         if (s.arg1.isComplex) {
            syntaxError(t, "Second arg must be scaler 1");
         }

         syntaxErrorIfNot(";");
         generator.appendCode(s);
         return s;
      }

      if (lookingAt("repaint")) {
         s = makeInvoke0(OpCodes.REPAINT, true);
         syntaxErrorIfNot(";");
         generator.appendCode(s);
         return s;
      }

      if (lookingAt("loadArrayValues")) {
         take();
         syntaxErrorIfNot("(");

         take();
         Token first = peek();
         Storage ary = getLval();

         if (!ary.isArray)
            syntaxError(first, "Expected array name");

         syntaxErrorIfNot(",");
         take();

         if (!lookingAt("S")) {
            syntaxError(peek(), "Expected string as file name");
         }

         TokenString ts = (TokenString) take();
         syntaxErrorIfNot(")");
         take();

         syntaxErrorIfNot(";");

         // The file name is resolved relative to GBL.thePlaySpace by plain string concatenation.
         s = generator.makeLoadArrayValues(ary, GBL.thePlaySpace + ts.value);
         generator.appendCode(s);

         return s;
      }

      if (lookingAt("halt")) {
         s = makeInvoke0(OpCodes.HALT, true);
         syntaxErrorIfNot(";");
         generator.appendCode(s);
         return s;
      }

      if (lookingAt("for")) {
         s = getFor();
         return s;
      }

      if (lookingAt("audioClose")) {
         s = getCloseAudioFile();
         return s;
      }

      if (lookingAt("audioWriteData")) {
         s = getWriteAudioData();
         return s;
      }

      if (lookingAt("once")) {
         s = getOnce();
         return s;
      }

      // A block opens a scope for its declarations. An empty block pops that scope and returns at
      // once.
      if (lookingAt("{")) {
         symbolTable.pushScope();
         take(); // {

         if (lookingAt("}")) {
            take();
            symbolTable.popScope();
            return generator.getInstructionStorage(OpCodes.NOP);
         }

         // The loop stops at '}' or at end of input, and the check below then reports a missing
         // '}'.
         while (!scan.isEmpty() && !lookingAt("}")) {
            appendStatementCode();
         }

         s = generator.getInstructionStorage(OpCodes.NOP, s);

         syntaxErrorIfNot("}");
         take();

         symbolTable.popScope();

         return s;
      }

      // getIf appends its own code, so a plain NOP is returned in place of its result.
      if (lookingAt("if")) {
         s = getIf();
         s = generator.getInstructionStorage(OpCodes.NOP);
         return s;
      }

      // An empty statement. This is also where a ';' left behind by the forms above gets consumed.
      if (lookingAt(";")) {
         take();
         return generator.getInstructionStorage(OpCodes.NOP);
      }

      // default -
      s = getAssign();
      // The assignment is appended before the ';' is checked.
      generator.appendCode(s);
      syntaxErrorIfNot(";");
      take();

      return s;
   }

   /**
    * Error recovery: discards tokens up to and including the next ';', '}' or ')'. If input runs
    * out first, the last token is flagged so syntax() reports an error.
    */
   private void skip() {
      while (!scan.isEmpty()) {
         lastTaken = take();

         if (lastTaken.str.equals(";")
               || lastTaken.str.equals("}")
               || lastTaken.str.equals(")")) {
            break;
         }
      }

      if (scan.isEmpty() && lastTaken != null) {
         lastTaken.error = true;
      }
   }

   /**
    * Prints the remaining tokens to standard output without consuming them.
    */
   private void dumpScan(String msg) {
      System.out.println(msg + "-------------------");
      for (Token t : scan)
         System.out.println(t);
      System.out.println("---------------------");
   }

   /**
    * Wraps the whole instance in a DOMAIN instruction. bypassArgs is created first, statements are
    * parsed until scan is empty, and then bypassArgs is placed as the target after all code and
    * given domainIndex through setImaginary. A failed statement is recorded and skipped, so
    * parsing continues with the next one.
    */
   public void instanceDomainWrapper(int domainIndex) {
      Storage bypassArgs = symbolTable.add(true, null);
      Storage bypassStatement = generator.getInstructionStorage(OpCodes.DOMAIN, bypassArgs);

      symbolTable.setWorkingDomainIndex(domainIndex);
      generator.appendCode(bypassStatement);

      while (!scan.isEmpty()) {
         try {

            Storage s1 = appendStatementCode();
            if (s1 == null)
               syntaxError(null, "Missing Statement");

         } catch (SyntaxError e) {
            explanation += "SyntaxError: " + e.explanation + "\n";
            skip();
         } catch (InternalError e) {
            // An InternalError adds no message; the statement is only skipped.
            skip();
         }
      }

      generator.setTarget(bypassArgs);
      generator.setImaginary(bypassArgs, domainIndex);
   }

   /**
    * Tokenizes src with Cracker, parses it into gen's code and symbol table, then runs
    * gen.postProc(). A negative domainIndex records an error, but parsing still runs. The returned
    * list is a copy of the tokens.
    */
   public ArrayList<Token> syntax(Generator gen, String src, int domainIndex) {
      explanation = "";
      hasError = false;

      if (domainIndex < 0) {
         explanation = "Instance must be in a domain";
         hasError = true;
      }

      ArrayList<Token> tkns = new Cracker().crack(src);
      // ArrayList.clone is shallow, so rval, tkns and scan share Token objects, and error flags
      // set during parsing are visible through all of them.
      ArrayList<Token> rval = (ArrayList<Token>) tkns.clone();

      generator = gen;
      symbolTable = generator.getSymbolTable();

      scan = (ArrayList<Token>) tkns.clone();
      lastTaken = null;

      instanceDomainWrapper(domainIndex);

      // hasError is raised if any token was flagged during parsing, and the generator is told as
      // well.
      for (Token t : tkns) {
         if (t.error) {
            generator.setHasError(true);
            hasError = true;
         }
      }

      generator.postProc();

      resultingTokens = new ArrayList<Token>(rval);

      return rval;
   }

   public boolean getHasError() {
      return hasError;
   }

   /**
    * Holds the messages of the last syntax() call: the domain message, if any, followed by one
    * line per failed statement.
    */
   public String getExplanation() {
      return explanation;
   }

   public ArrayList<Token> getResultTokens() {
      return resultingTokens;
   }
}

/*
 * Decides whether a shader pack's particle, terrain and water vertex shaders only place vertices
 * with a recognised standard projection, optionally followed by a bounded sub-pixel jitter and a
 * tiny depth bias. supports picks those programs and runs vertex on each. vertex strips comments,
 * isolates main, removes all whitespace and prunes branches that are provably dead once block-id
 * inputs take neutral values. It then removes each accepted statement in turn and finally requires
 * that gl_Position and the helper variables are written nowhere else. Every helper is static and
 * works on GLSL text with regular expressions and bracket matching, so constructs it cannot prove
 * harmless generally lead to rejection.
 */
package com.galvevo.extragore.compatibility.shader.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShaderCaptureProjection {
  /**
   * Matches block comments lazily across lines and line comments up to the line end. They are
   * replaced with a space so that the tokens on either side stay separate.
   */
  private static final Pattern COMMENTS = Pattern.compile("(?s)/\\*.*?\\*/|//[^\\r\\n]*");
  /**
   * A GLSL numeric literal with optional sign, fraction, exponent and f suffix, for example
   * "-1.5e2f" or ".5". It is used inside larger patterns and on its own with matches().
   */
  private static final String NUMBER = "[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?[fF]?";
  /**
   * Calls to these names are treated as side-effect free. condition only evaluates expressions
   * that call these, unchanged skips argument checks for them, and vertex rejects shaders that
   * define their own functions under these names so the assumption keeps holding.
   */
  private static final Set<String> PURE = Set.of(
      "abs", "fract", "floor", "ceil", "min", "max", "clamp", "int", "float", "bool", "vec2", "vec3", "vec4", "mat3", "mat4",
      "length", "normalize", "dot", "cross", "mix", "sin", "cos", "sqrt", "pow", "mod", "step", "smoothstep");

  private ShaderCaptureProjection() {}

  /**
   * Returns true only when at least one particle-style program, gbuffers_terrain and
   * gbuffers_water are all present, no name repeats, and each vertex shader passes; other programs
   * are ignored.
   */
  public static boolean supports(ShaderSources sources) {
    if (sources == null) {
      return false;
    }
    // A custom expression defined under any of these names rejects the whole set, because the
    // jitter checks below compare other expressions against these names literally.
    for (String builtin : new String[] {"viewWidth", "viewHeight", "frameCounter"}) {
      if (sources.customExpression(builtin) != null) {
        return false;
      }
    }

    boolean particle = false;
    boolean terrain = false;
    boolean water = false;
    HashSet<String> roles = new HashSet<>();
    for (ShaderSources.Program program : sources.programs()) {
      String name = program.name();
      // Accepts gbuffers_particles, gbuffers_particles_trans, gbuffers_particles_translucent,
      // gbuffers_textured and gbuffers_textured_lit. These are checked with particle set, which
      // leaves the mc_Entity neutral values out.
      boolean particles = name.matches("gbuffers_(?:particles(?:_trans(?:lucent)?)?|textured(?:_lit)?)");
      if (!particles
          && !name.equals("gbuffers_terrain")
          && !name.equals("gbuffers_water")) {
        continue;
      }
      // A name that has already been seen makes add return false, so a duplicate program rejects.
      if (!roles.add(name) || !vertex(program.vertex(), sources, particles)) {
        return false;
      }
      particle |= particles;
      terrain |= name.equals("gbuffers_terrain");
      water |= name.equals("gbuffers_water");
    }
    return particle && terrain && water;
  }

  /**
   * Every step either removes a recognised statement from operations or rejects the shader, so the
   * order matters: the final unchanged checks only see what earlier steps did not remove. Sources
   * with conditional compilation, includes or macros are refused because text matching could not
   * know which code is compiled.
   */
  private static boolean vertex(String vertex, ShaderSources sources, boolean particle) {
    if (vertex == null
        || vertex.length() > 1_048_576
        || Pattern.compile("(?m)^\\s*#(?:if|else|elif|endif|include|define)\\b")
            .matcher(vertex)
            .find()) {
      return false;
    }
    // Replaces comments with a space so that a commented-out gl_Position or brace cannot affect
    // the matching below.
    String source = COMMENTS.matcher(vertex).replaceAll(" ");
    // main must be defined exactly once, with an empty or void parameter list.
    String main = function(source, "main", "void", "(?:void)?");
    if (main == null) {
      return false;
    }

    // Everything except main. It is used to forbid projection writes and redefined pure functions
    // at global scope.
    String outside = source.replace(main, "");
    if (Pattern.compile("\\bgl_Position\\b|\\bftransform\\s*\\(")
            .matcher(outside)
            .find()) {
      return false;
    }
    for (String name : PURE) {
      if (Pattern.compile("\\b\\w+\\s+" + name + "\\s*\\([^;{}]*\\)\\s*\\{")
          .matcher(outside)
          .find()) {
        return false;
      }
    }
    // All whitespace is removed, so "vec4 position" becomes "vec4position". That is why every
    // statement literal below is written without spaces.
    String operations = compact(body(main));

    // Maps a variable or swizzle to the value it takes for non-block geometry. condition uses it
    // to decide branches.
    HashMap<String, Double> neutral = new HashMap<>();
    if (!particle) {
      if (source.contains("mc_Entity") && !uniqueVariable(source, "mc_Entity")) {
        return false;
      }
      // With mc_Entity.x = -1, blockID = int(-1/100) = int(-0.01) = 0. The older form gives
      // max(-10001,0) = 0 and mod 0, and mat = int(-0.5) = 0, hence the 0.0 entries below.
      neutral.put("mc_Entity.x", -1.0);
    }
    String block = "intblockID=int(mc_Entity.x/100);";
    String oldBlock = "intblockID=int(mod(max(mc_Entity.x-10000,0),10000));";
    String material = "mat=int(mc_Entity.x+0.5);";
    // A neutral value only applies when the recognised initialiser is the first mention of the
    // variable in main.
    if (!particle && (initializes(operations, block, "blockID") || initializes(operations, oldBlock, "blockID"))) {
      neutral.put("blockID", 0.0);
    }
    if (!particle && initializes(operations, material, "mat")) {
      neutral.put("mat", 0.0);
    }
    // foliage may add isFoliageEntity to neutral, so it must run before prune evaluates the
    // branches.
    operations = foliage(source, operations, neutral);
    // Returns null when braces or parentheses do not balance.
    operations = prune(operations, neutral);
    if (operations == null) {
      return false;
    }
    String projected = null;
    // All candidates are checked, so two different projection forms, or one form appearing twice,
    // reject.
    for (String candidate : new String[] {
        "gl_Position=ftransform();",
        "gl_Position=gl_ModelViewProjectionMatrix*gl_Vertex;",
        "gl_Position=gl_ProjectionMatrix*gl_ModelViewMatrix*gl_Vertex;",
        "gl_Position=gl_ProjectionMatrix*gbufferModelView*position;",
        "gl_Position=gl_ProjectionMatrix*gbufferModelView*vec4(position,1.0);",
        "gl_Position=toClipSpace3(position);"
    }) {
      if (!operations.contains(candidate)) {
        continue;
      }
      // The projection must be a single whole statement at the top level of main, not inside a
      // branch or a loop.
      if (projected != null
          || !once(operations, candidate)
          || !statementBoundary(operations, operations.indexOf(candidate))
          || !topLevel(operations).contains(candidate)) {
        return false;
      }
      projected = candidate;
    }
    if (projected == null) {
      return false;
    }
    // The world-space forms rely on both matrices being single plain mat4 uniforms.
    if (projected.contains("gbufferModelView")
        && (!uniform(source, "mat4", "gbufferModelView")
            || !uniform(source, "mat4", "gbufferModelViewInverse"))) {
      return false;
    }

    // Recorded before removal so the position initialiser below can be required to come earlier.
    int projectedAt = operations.indexOf(projected);
    boolean diagonal = projected.contains("toClipSpace3");
    if (diagonal && !diagonalProjection(source)) {
      return false;
    }
    // Removing the projection means that any other write to gl_Position left in operations rejects
    // at the unchanged check.
    operations = operations.replace(projected, "");

    String helperJitter = "gl_Position.xy=TAAJitter(gl_Position.xy,gl_Position.w);";
    String directJitter = "gl_Position.xy+=offsets[framemod8]*gl_Position.w*texelSize;";
    // Each jitter form is accepted only after its helper, offsets table and frame index are shown
    // to give at most one pixel of offset.
    if (operations.contains(helperJitter)) {
      if (!singleStatement(operations, helperJitter) || !helperJitter(source, sources)) {
        return false;
      }
      operations = operations.replace(helperJitter, "");
    }
    if (operations.contains(directJitter)) {
      if (!singleStatement(operations, directJitter) || !directJitter(source, sources)) {
        return false;
      }
      operations = operations.replace(directJitter, "");
    }
    // Custom-uniform jitter: the uniform must be a vec2 whose custom expression is a bounded
    // fraction of one pixel, and the shader must never write to it.
    for (String name : new String[] {"taa_offset", "taaOffset"}) {
      String jitter = "gl_Position.xy+=" + name + "*gl_Position.w;";
      if (operations.contains(jitter)) {
        if (!singleStatement(operations, jitter)
            || !uniform(source, "vec2", name)
            || !customJitter(sources, name)
            || !unchanged(source, source, name)) {
          return false;
        }
        operations = operations.replace(jitter, "");
      }
    }

    // The two recognised depth biases are dropped. Any other z adjustment stays and fails the
    // check below.
    for (String bias : new String[] {"if(mat==0.0)gl_Position.z-=0.00001;", "gl_Position.z-=0.000002;"}) {
      if (operations.contains(bias)) {
        if (!singleStatement(operations, bias)) {
          return false;
        }
        operations = operations.replace(bias, "");
      }
    }
    // Only the removed statements may write gl_Position. Any remaining assignment, increment or
    // out-argument use rejects.
    if (!unchanged(source, operations, "gl_Position")) {
      return false;
    }

    // Each projection that reads position needs its matching initialiser. toClipSpace3 takes a
    // view-space vec3, the "*position;" form takes a world-space vec4, and vec4(position,1.0)
    // takes a world-space vec3 built from viewPos.
    if (projected.contains("position")) {
      String initial = diagonal
          ? "vec3position=mat3(gl_ModelViewMatrix)*vec3(gl_Vertex)+gl_ModelViewMatrix[3].xyz;"
          : projected.endsWith("*position;")
              ? "vec4position=gbufferModelViewInverse*gl_ModelViewMatrix*gl_Vertex;"
              : "vec3position=mat3(gbufferModelViewInverse)*viewPos+gbufferModelViewInverse[3].xyz;";
      // The initialiser must be a unique top-level statement before the projection, and main may
      // declare position only once.
      if (!singleStatement(operations, initial)
          || operations.indexOf(initial) >= projectedAt
          || !uniqueVariable(main, "position")) {
        return false;
      }
      int initialAt = operations.indexOf(initial);
      operations = operations.replace(initial, "");
      if (initial.contains("viewPos")) {
        String view = "vec3viewPos=(gl_ModelViewMatrix*gl_Vertex).xyz;";
        // viewPos must likewise be initialised once, at the top level and before position.
        if (!singleStatement(operations, view) || operations.indexOf(view) >= initialAt) {
          return false;
        }
        operations = operations.replace(view, "");
        if (!unchanged(source, operations, "viewPos")) {
          return false;
        }
      }
      String blocks = "position.xyz=WavingBlocks(position.xyz,blockID,istopv);";
      String wave = "DoWave(position.xyz,mat);";
      if (operations.contains(blocks)) {
        // Waving is allowed only when blockID is neutral and WavingBlocks reduces to no
        // displacement for blockID = 0.
        if (!neutral.containsKey("blockID") || !once(operations, blocks) || !stationaryBlocks(source)) {
          return false;
        }
        operations = operations.replace(blocks, "");
      }
      if (operations.contains(wave)) {
        if (!neutral.containsKey("mat") || !once(operations, wave) || !stationaryWave(source)) {
          return false;
        }
        operations = operations.replace(wave, "");
      }
      // After the recognised initialiser and the neutral wave calls are removed, nothing else may
      // write position.
      if (!unchanged(source, operations, "position")) {
        return false;
      }
    }

    // The id initialisers were needed only to establish the neutral values. Removing them lets
    // unchanged catch any later reassignment.
    operations = operations.replace(block, "").replace(oldBlock, "").replace(material, "");
    for (String name : new String[] {"blockID", "mat"}) {
      if (neutral.containsKey(name)
          && (!unchanged(source, operations, name) || name.equals("mat") && !unchanged(source, outside, name))) {
        return false;
      }
    }
    return true;
  }

  /**
   * If the single global or local declaration of isFoliageEntity evaluates to false under the
   * neutral values, it is removed and the variable itself becomes neutral. For example,
   * "mc_Entity.x==10001||mc_Entity.x==10002" gives -1 == 10001, which is false on both sides. In
   * every other case operations is returned unchanged.
   */
  private static String foliage(String source, String operations, Map<String, Double> neutral) {
    Matcher declaration = Pattern.compile("\\bbool\\s+(isFoliageEntity)\\s*=\\s*([^;{}]+);")
        .matcher(source);
    if (!declaration.find()) {
      return operations;
    }
    String name = declaration.group(1);
    String value = compact(declaration.group(2));
    String statement = compact(declaration.group());
    // A second declaration, or a value that is true or unknown, leaves everything as it was.
    if (declaration.find() || !Boolean.FALSE.equals(condition(value, neutral))) {
      return operations;
    }
    String remaining = operations.replace(statement, "");
    if (!unchanged(source, remaining, name)) {
      return operations;
    }
    neutral.put(name, 0.0);
    return remaining;
  }

  /**
   * The body, pruned with blockID = 0, must match exactly one of two sequences that add a zero
   * vector. The two differ only in the capitalisation of worldPos.
   */
  private static boolean stationaryBlocks(String source) {
    String function = function(source, "WavingBlocks", "vec3", "vec3\\s+position\\s*,\\s*int\\s+blockID\\s*,\\s*float\\s+istopv");
    if (function == null) {
      return false;
    }
    String remaining = prune(compact(body(function)), Map.of("blockID", 0.0));
    return "vec3wave=vec3(0.0);vec3worldPos=position+cameraPosition;position+=wave;returnposition;".equals(remaining)
        || "vec3wave=vec3(0.0);vec3worldpos=position+cameraPosition;position+=wave;returnposition;".equals(remaining);
  }

  /**
   * With mat = 0, DoWave must reduce to a single world-position computation that does not touch
   * playerPos.
   */
  private static boolean stationaryWave(String source) {
    String function = function(source, "DoWave", "void", "inout\\s+vec3\\s+playerPos\\s*,\\s*int\\s+mat");
    if (function == null) {
      return false;
    }
    String remaining = prune(compact(body(function)), Map.of("mat", 0.0));
    return "vec3worldPos=playerPos.xyz+cameraPosition.xyz;".equals(remaining);
  }

  /**
   * Replaces each if whose condition is provably false with its else branch, or with nothing when
   * there is none. For example, with mat = 0, "if(mat==1){a;}else{b;}c;" becomes "{b;}c;". True or
   * unknown conditions are kept with their branches pruned recursively.
   */
  private static String prune(String code, Map<String, Double> neutral) {
    for (int from = 0; (from = code.indexOf("if(", from)) >= 0;) {
      // Skips "if(" that ends a longer identifier such as "notif(".
      if (from > 0 && Character.isJavaIdentifierPart(code.charAt(from - 1))) {
        from += 3;
        continue;
      }
      // from + 2 is the opening parenthesis of the condition.
      int close = closing(code, from + 2, '(', ')');
      if (close < 0) {
        return null;
      }
      int branch = close + 1;
      int end = statementEnd(code, branch);
      if (end < 0) {
        return null;
      }
      // Because the code is compacted, an else follows the branch directly.
      boolean hasElse = code.startsWith("else", end);
      int alternate = hasElse ? end + 4 : end;
      int finish = hasElse ? statementEnd(code, alternate) : end;
      if (finish < 0) {
        return null;
      }
      String yes = prune(code.substring(branch, end), neutral);
      String no = hasElse ? prune(code.substring(alternate, finish), neutral) : "";
      if (yes == null || no == null) {
        return null;
      }
      String replacement = Boolean.FALSE.equals(condition(code.substring(from + 3, close), neutral))
          ? no
          : code.substring(from, branch) + yes + (hasElse ? "else" + no : "");
      code = code.substring(0, from) + replacement + code.substring(finish);
      // Scanning resumes after the replacement, whose nested ifs have already been pruned.
      from += replacement.length();
    }
    return code;
  }

  /**
   * Returns the index just past the statement that starts at start: a brace block, an if with an
   * optional else chain, or text up to the next ';'. Returns -1 when there is no end.
   */
  private static int statementEnd(String code, int start) {
    if (start >= code.length()) {
      return -1;
    }
    if (code.charAt(start) == '{') {
      int end = closing(code, start, '{', '}');
      return end < 0 ? -1 : end + 1;
    }
    if (code.startsWith("if(", start)) {
      int close = closing(code, start + 2, '(', ')');
      if (close < 0) {
        return -1;
      }
      int end = statementEnd(code, close + 1);
      return end < 0 || !code.startsWith("else", end) ? end : statementEnd(code, end + 4);
    }
    int end = code.indexOf(';', start);
    return end < 0 ? -1 : end + 1;
  }

  /**
   * Three-valued evaluation: TRUE, FALSE, or null for unknown. Anything not decidable from the
   * neutral values is null, so it is never pruned.
   */
  private static Boolean condition(String value, Map<String, Double> neutral) {
    // An assignment, increment or decrement makes the result unknown, so pruning never drops a
    // side effect. Comparison operators are excluded by the lookarounds.
    if (Pattern.compile("(?<![<>=!])=(?!=)|\\+\\+|--").matcher(value).find()) {
      return null;
    }
    Matcher calls = Pattern.compile("\\b([A-Za-z_]\\w*)\\(").matcher(value);
    while (calls.find()) {
      if (!PURE.contains(calls.group(1))) {
        return null;
      }
    }
    while (value.startsWith("(") && closing(value, 0, '(', ')') == value.length() - 1) {
      value = value.substring(1, value.length() - 1);
    }
    // || is tried first at depth 0, so it splits with lower precedence than &&. For example,
    // "a||b&&c" splits into "a" and "b&&c".
    for (String operator : new String[] {"||", "&&"}) {
      int depth = 0;
      for (int i = 0; i + 1 < value.length(); i++) {
        char next = value.charAt(i);
        if (next == '(') {
          depth++;
        } else if (next == ')') {
          depth--;
        }
        if (depth != 0 || !value.startsWith(operator, i)) {
          continue;
        }
        Boolean left = condition(value.substring(0, i), neutral);
        Boolean right = condition(value.substring(i + 2), neutral);
        if (operator.equals("||")) {
          if (Boolean.TRUE.equals(left) || Boolean.TRUE.equals(right)) {
            return true;
          }
          if (Boolean.FALSE.equals(left) && Boolean.FALSE.equals(right)) {
            return false;
          }
        } else {
          if (Boolean.FALSE.equals(left) || Boolean.FALSE.equals(right)) {
            return false;
          }
          if (Boolean.TRUE.equals(left) && Boolean.TRUE.equals(right)) {
            return true;
          }
        }
        // Once a top-level operator is found, the result is final; a mix that includes unknown is
        // null.
        return null;
      }
    }
    // A bare neutral name such as isFoliageEntity reads as true when its value is non-zero.
    Double literal = neutral.get(value);
    if (literal != null) {
      return literal != 0;
    }
    Matcher comparison = Pattern.compile("([A-Za-z_]\\w*(?:\\.[xyzw])?)(==|!=|<=|>=|<|>)(" + NUMBER + ")")
        .matcher(value);
    if (!comparison.matches() || !neutral.containsKey(comparison.group(1))) {
      return null;
    }
    double left = neutral.get(comparison.group(1));
    double right = number(comparison.group(3));
    // The literal must be exactly representable as a float, because the shader compares in float.
    // For example, 0.5 passes, but 0.1 gives null since (float) 0.1 differs from the double 0.1.
    if (!Double.isFinite(right) || (float) right != right) {
      return null;
    }
    return switch (comparison.group(2)) {
      case "==" -> left == right;
      case "!=" -> left != right;
      case "<" -> left < right;
      case ">" -> left > right;
      case "<=" -> left <= right;
      default -> left >= right;
    };
  }

  /**
   * Returns false if operations might write name or any member or element of it. That covers
   * assignments, compound assignments, increments, and passing the bare variable to a non-pure
   * function whose parameter cannot be shown to be input-only.
   */
  private static boolean unchanged(String source, String operations, String name) {
    operations = compact(operations);
    // Matches the name with any chain of swizzles or indices, for example gl_Position.xy or
    // offsets[i].
    String identifier = Pattern.quote(name) + "(?:\\.[A-Za-z]+|\\[[^]{};]+])*";
    // Repeated until stable, so "((gl_Position.z))-=1" becomes "gl_Position.z-=1" and the write is
    // still found.
    Pattern grouped = Pattern.compile("(?<![A-Za-z_0-9])\\((" + identifier + ")\\)");
    while (true) {
      String normalized = grouped.matcher(operations).replaceAll("$1");
      if (normalized.equals(operations)) {
        break;
      }
      operations = normalized;
    }
    if (Pattern.compile("(?<![A-Za-z_0-9.])" + identifier
            + "(?:[+*/%&|^\\-]?=(?!=)|\\+\\+|--)|(?:\\+\\+|--)(?<![A-Za-z_0-9.])"
            + identifier)
        .matcher(compact(operations))
        .find()) {
      return false;
    }
    Matcher calls = Pattern.compile("\\b([A-Za-z_]\\w*)\\(").matcher(operations);
    while (calls.find()) {
      String called = calls.group(1);
      if (PURE.contains(called) || called.equals("if")) {
        continue;
      }
      // The argument list is cut at the call's matching parenthesis. An unbalanced call rejects.
      int end = closing(operations, calls.end() - 1, '(', ')');
      if (end < 0) {
        return false;
      }
      String arguments = operations.substring(calls.end(), end);
      int depth = 0;
      int start = 0;
      int index = 0;
      // The loop runs one past the end with a virtual comma, so the last argument is checked too.
      for (int i = 0; i <= arguments.length(); i++) {
        char next = i == arguments.length() ? ',' : arguments.charAt(i);
        if (next == '(' || next == '[') {
          depth++;
        } else if (next == ')' || next == ']') {
          depth--;
        }
        if (next != ',' || depth != 0) {
          continue;
        }
        // Only an argument that is exactly the variable is a possible out target. An expression
        // such as gl_Position.xy*2 can only be read.
        if (unwrapped(arguments.substring(start, i)).matches(identifier)
            && !inputParameter(source, called, index)) {
          return false;
        }
        start = i + 1;
        index++;
      }
    }
    return true;
  }

  /**
   * The called function must be defined exactly once in source, and the parameter at index must
   * exist and not be out or inout. Built-ins that are not defined in source and not listed in PURE
   * fail this test.
   */
  private static boolean inputParameter(String source, String name, int index) {
    Matcher declaration = Pattern.compile("\\b\\w+\\s+" + Pattern.quote(name)
            + "\\s*\\(([^(){};]*)\\)\\s*\\{").matcher(source);
    if (!declaration.find()) {
      return false;
    }
    String[] parameters = declaration.group(1).split(",");
    return index < parameters.length && !Pattern.compile("\\b(?:out|inout)\\b").matcher(parameters[index]).find()
        && !declaration.find();
  }

  /**
   * Accepts an identity TAAJitter, or one that adds an entry of a 2- or 8-entry offset table
   * scaled by w over the screen size. An optional scale factor may not exceed 1 in magnitude.
   */
  private static boolean helperJitter(String source, ShaderSources sources) {
    String helper = function(source, "TAAJitter", "vec2", "vec2\\s+coord\\s*,\\s*float\\s+w");
    if (helper == null) {
      return false;
    }
    String body = compact(body(helper));
    if (body.equals("returncoord;")) {
      return true;
    }
    // Group 1 is the table name, group 2 the frame modulus (2 or 8), and group 3 the optional
    // scale factor.
    Matcher operation = Pattern.compile("vec2offset=(jitterOffsets(?:[28])?)\\[int\\(framemod([28])\\)\\]\\*\\(w/vec2\\(viewWidth,viewHeight\\)\\);(?:offset\\*=(" + NUMBER + ");)?returncoord\\+offset;")
        .matcher(body);
    if (!operation.matches() || operation.group(3) != null && Math.abs(number(operation.group(3))) > 1) {
      return false;
    }
    int count = Integer.parseInt(operation.group(2));
    // The table, frame index and dimension uniforms must all be single, bounded declarations that
    // the shader never writes.
    return dimensions(source)
        && boundedOffsets(source, operation.group(1), count)
        && frameIndex(sources, "framemod" + count, count)
        && indexUniform(source, "framemod" + count)
        && unchangedOffsets(source, operation.group(1), count)
        && unchanged(source, source, "framemod" + count);
  }

  /**
   * Accepts the inline form offsets[framemod8]*w*texelSize. texelSize must be either a local
   * vec2(1/viewWidth,1/viewHeight) or a custom uniform with the same meaning.
   */
  private static boolean directJitter(String source, ShaderSources sources) {
    if (!boundedOffsets(source, "offsets", 8)
        || !frameIndex(sources, "framemod8", 8)
        || !indexUniform(source, "framemod8")
        || !unchangedOffsets(source, "offsets", 8)
        || !unchanged(source, source, "framemod8")) {
      return false;
    }
    Matcher size = Pattern.compile("\\bvec2\\s+texelSize\\s*=\\s*vec2\\s*\\(\\s*1(?:\\.0*)?\\s*/\\s*viewWidth\\s*,\\s*1(?:\\.0*)?\\s*/\\s*viewHeight\\s*\\)\\s*;")
        .matcher(source);
    // A local declaration must be the only one, and nothing apart from it may write texelSize.
    if (size.find()) {
      String declaration = size.group();
      return !size.find()
          && dimensions(source)
          && uniqueVariable(source, "texelSize")
          && unchanged(source, source.replace(declaration, ""), "texelSize");
    }
    String expression = sources.customExpression("texelSize");
    if (expression == null || !uniform(source, "vec2", "texelSize")) {
      return false;
    }
    // A custom texelSize must be vec2(a,b) with a and b each resolving to one pixel.
    List<String> values = arguments(unwrapped(compact(expression)), "vec2");
    return values != null
        && values.size() == 2
        && pixelSize(sources, values.get(0), "viewWidth", 0)
        && pixelSize(sources, values.get(1), "viewHeight", 0)
        && unchanged(source, source, "texelSize");
  }

  /**
   * The custom expression must be vec2(x,y), where each component is a bounded factor times one
   * pixel in that dimension.
   */
  private static boolean customJitter(ShaderSources sources, String name) {
    String expression = sources.customExpression(name);
    if (expression == null) {
      return false;
    }
    List<String> values = arguments(unwrapped(compact(expression)), "vec2");
    return values != null
        && values.size() == 2
        && pixelOffset(sources, values.get(0), "viewWidth")
        && pixelOffset(sources, values.get(1), "viewHeight");
  }

  /**
   * Splits at the first top-level '*' and tries the factor on either side. With no top-level '*',
   * it returns false.
   */
  private static boolean pixelOffset(ShaderSources sources, String value, String dimension) {
    value = unwrapped(value);
    int depth = 0;
    for (int i = 0; i < value.length(); i++) {
      char next = value.charAt(i);
      if (next == '(') {
        depth++;
      } else if (next == ')') {
        depth--;
      }
      if (next != '*' || depth != 0) {
        continue;
      }
      return (boundedChoice(value.substring(0, i)) && pixelSize(sources, value.substring(i + 1), dimension, 0))
          || (pixelSize(sources, value.substring(0, i), dimension, 0) && boundedChoice(value.substring(i + 1)));
    }
    return false;
  }

  /**
   * Accepts a literal of magnitude at most 1, or an if call with an odd number of at least three
   * arguments whose value positions are bounded. For example, in "if(a,0.5,b,-0.5,0)", indices 1,
   * 3 and 4 are checked; the conditions are not.
   */
  private static boolean boundedChoice(String value) {
    value = unwrapped(value);
    if (value.matches(NUMBER)) {
      return Math.abs(number(value)) <= 1;
    }
    List<String> choices = arguments(value, "if");
    if (choices == null || choices.size() < 3 || choices.size() % 2 == 0) {
      return false;
    }
    for (int i = 1; i < choices.size() - 1; i += 2) {
      if (!boundedChoice(choices.get(i))) {
        return false;
      }
    }
    return boundedChoice(choices.get(choices.size() - 1));
  }

  /**
   * Resolves named custom expressions recursively until one is 1/dimension, stopping after 8
   * levels so a cycle cannot loop forever.
   */
  private static boolean pixelSize(ShaderSources sources, String value, String dimension, int depth) {
    if (depth > 8) {
      return false;
    }
    value = unwrapped(value);
    if (value.matches("1(?:\\.0*)?/" + dimension)) {
      return true;
    }
    if (!value.matches("[A-Za-z_]\\w*")) {
      return false;
    }
    String expression = sources.customExpression(value);
    return expression != null && pixelSize(sources, compact(expression), dimension, depth + 1);
  }

  /**
   * The custom expression must be frameCounter modulo count, written with % or fmod, so the index
   * stays below the table size.
   */
  private static boolean frameIndex(ShaderSources sources, String name, int count) {
    String value = sources.customExpression(name);
    if (value == null) {
      return false;
    }
    value = unwrapped(compact(value));
    return value.matches("frameCounter%" + count + "(?:\\.0*)?")
        || value.matches("fmod\\(frameCounter," + count + "(?:\\.0*)?\\)");
  }

  /**
   * Requires exactly one "uniform type name;" and no other typed declaration of the name.
   */
  private static boolean uniform(String source, String type, String name) {
    Matcher declaration = Pattern.compile("\\buniform\\s+" + type + "\\s+" + name + "\\s*;")
        .matcher(source);
    return declaration.find() && !declaration.find() && uniqueVariable(source, name);
  }

  private static boolean dimensions(String source) {
    return uniform(source, "float", "viewWidth") && uniform(source, "float", "viewHeight");
  }

  private static boolean indexUniform(String source, String name) {
    return uniform(source, "float", name) || uniform(source, "int", name);
  }

  /**
   * Counts declarations with a scalar, vector or matrix type, including array forms. Exactly one
   * must exist.
   */
  private static boolean uniqueVariable(String source, String name) {
    Matcher declaration = Pattern.compile("\\b(?:float|int|bool|vec[234]|mat[234])\\s*(?:\\[[^]{};]+]\\s*)?\\b"
            + name + "\\b")
        .matcher(source);
    return declaration.find() && !declaration.find();
  }

  /**
   * Returns the top-level arguments of a call that spans the whole string. For example,
   * "vec2(a,f(b,c))" gives ["a","f(b,c)"]. Returns null otherwise.
   */
  private static List<String> arguments(String source, String function) {
    if (!source.startsWith(function + "(") || closing(source, function.length(), '(', ')') != source.length() - 1) {
      return null;
    }
    var values = new ArrayList<String>();
    int depth = 0;
    int start = function.length() + 1;
    for (int i = start; i < source.length(); i++) {
      char next = source.charAt(i);
      if (next == '(') {
        depth++;
      } else if (next == ')') {
        depth--;
      }
      if (next == ',' && depth == 0 || i == source.length() - 1) {
        values.add(source.substring(start, i));
        start = i + 1;
      }
    }
    return values;
  }

  /**
   * Strips only parentheses that wrap the whole value, so "(a)*(b)" stays as it is.
   */
  private static String unwrapped(String value) {
    while (value.startsWith("(") && closing(value, 0, '(', ')') == value.length() - 1) {
      value = value.substring(1, value.length() - 1);
    }
    return value;
  }

  /**
   * The helper body must equal the diagonal projection exactly, once the parentheses around bare
   * identifiers are removed.
   */
  private static boolean diagonalProjection(String source) {
    String helper = function(source, "toClipSpace3", "vec4", "vec3\\s+viewSpacePosition");
    if (helper == null) {
      return false;
    }
    String operation = compact(body(helper)).replaceAll("\\(([A-Za-z_]\\w*)\\)", "$1");
    return operation.equals("returnvec4((vec3(gl_ProjectionMatrix[0].x,gl_ProjectionMatrix[1].y,gl_ProjectionMatrix[2].z)*viewSpacePosition+gl_ProjectionMatrix[3].xyz),-viewSpacePosition.z);");
  }

  /**
   * Each of exactly count vec2 entries must have components of magnitude at most 1 after any
   * per-entry divisor. For example, "vec2(-1.0/8.0, 3.0/8.0)" gives -0.125 and 0.375.
   */
  private static boolean boundedOffsets(String source, String name, int count) {
    if (!uniqueVariable(source, name)) {
      return false;
    }
    Matcher declaration = offsetDeclaration(name, count).matcher(source);
    if (!declaration.find()) {
      return false;
    }
    String values = declaration.group(1);
    if (declaration.find()) {
      return false;
    }
    String scalar = "(" + NUMBER + "(?:\\s*/\\s*" + NUMBER + ")?)";
    Matcher vector = Pattern.compile("vec2\\s*\\(\\s*" + scalar + "\\s*,\\s*"
            + scalar + "\\s*\\)(?:\\s*/\\s*(" + NUMBER + "))?").matcher(values);
    int found = 0;
    int end = 0;
    while (vector.find()) {
      // Entries must be separated by a single comma with nothing else between them.
      if (!values.substring(end, vector.start()).trim().equals(found == 0 ? "" : ",")) {
        return false;
      }
      float divisor = vector.group(3) == null ? 1 : (float) number(vector.group(3));
      // The negated <= also rejects NaN from scalar.
      if (!Float.isFinite(divisor)
          || Math.abs(divisor) < Float.MIN_NORMAL
          || !(Math.abs(scalar(vector.group(1)) / divisor) <= 1)
          || !(Math.abs(scalar(vector.group(2)) / divisor) <= 1)) {
        return false;
      }
      found++;
      end = vector.end();
    }
    return found == count && values.substring(end).isBlank();
  }

  /**
   * Matches both "vec2[8] name" and "vec2 name[8]", initialised with a vec2[8](...) constructor.
   * Group 1 holds the entries.
   */
  private static Pattern offsetDeclaration(String name, int count) {
    String array = "\\[\\s*" + count + "\\s*]";
    String variable = Pattern.quote(name);
    return Pattern.compile("\\bvec2\\s*(?:" + array + "\\s*" + variable + "|" + variable
        + "\\s*" + array + ")\\s*=\\s*vec2\\s*" + array
        + "\\s*\\(([^;{}]+)\\)\\s*;");
  }

  private static boolean unchangedOffsets(String source, String name, int count) {
    Matcher declaration = offsetDeclaration(name, count).matcher(source);
    if (!declaration.find()) {
      return false;
    }
    // With the declaration removed, any remaining write to the table shows up in unchanged.
    String remaining = source.substring(0, declaration.start()) + source.substring(declaration.end());
    return !declaration.find() && unchanged(source, remaining, name);
  }

  /**
   * Evaluates "a" or "a/b" in float precision. Returns NaN for non-finite parts or a denominator
   * too small to divide by safely.
   */
  private static float scalar(String expression) {
    String[] values = expression.split("/");
    float numerator = (float) number(values[0].trim());
    float denominator = values.length == 2 ? (float) number(values[1].trim()) : 1;
    return Float.isFinite(numerator) && Float.isFinite(denominator)
        && !(Math.abs(denominator) < Float.MIN_NORMAL)
            ? numerator / denominator
            : Float.NaN;
  }

  /**
   * Strips a trailing f suffix, which Double.parseDouble would otherwise reject.
   */
  private static double number(String value) {
    return Double.parseDouble(value.replaceAll("[fF]$", ""));
  }

  /**
   * True when text occurs exactly once.
   */
  private static boolean once(String source, String text) {
    int at = source.indexOf(text);
    return at >= 0 && source.indexOf(text, at + text.length()) < 0;
  }

  /**
   * Also requires that the first mention of name lies inside text. For "intblockID=...", that is
   * text's position plus 3, so no read comes before it.
   */
  private static boolean initializes(String operations, String text, String name) {
    return singleStatement(operations, text)
        && operations.indexOf(name) == operations.indexOf(text) + text.indexOf(name);
  }

  /**
   * The text must occur once, start a statement, and sit outside every brace block.
   */
  private static boolean singleStatement(String operations, String text) {
    return once(operations, text)
        && statementBoundary(operations, operations.indexOf(text))
        && topLevel(operations).contains(text);
  }

  private static boolean statementBoundary(String operations, int at) {
    return at == 0 || at > 0 && (operations.charAt(at - 1) == ';' || operations.charAt(at - 1) == '}');
  }

  private static String compact(String source) {
    return source.replaceAll("\\s+", "");
  }

  /**
   * Blanks out braced blocks with spaces so the length and indices are kept. For example,
   * "a;{b;}c;" becomes "a;    c;".
   */
  private static String topLevel(String source) {
    StringBuilder top = new StringBuilder(source.length());
    int depth = 0;
    for (int i = 0; i < source.length(); i++) {
      char next = source.charAt(i);
      if (next == '{') {
        depth++;
      }
      top.append(depth == 0 && next != '}' ? next : ' ');
      if (next == '}') {
        depth--;
      }
    }
    return top.toString();
  }

  /**
   * start must point at an open character. Returns the index of its matching close, or -1 when
   * unbalanced.
   */
  public static int closing(String source, int start, char open, char close) {
    int depth = 0;
    for (int i = start; i < source.length(); i++) {
      char next = source.charAt(i);
      if (next == open) {
        depth++;
      } else if (next == close && --depth == 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Expects the text returned by function, whose last character is the closing brace.
   */
  private static String body(String function) {
    return function.substring(function.indexOf('{') + 1, function.length() - 1);
  }

  /**
   * Returns the full text of the single matching definition up to its closing brace. Returns null
   * when it is missing, unbalanced or defined more than once.
   */
  private static String function(String source, String name, String type, String parameters) {
    Matcher matcher = Pattern.compile("\\b" + type + "\\s+" + name + "\\s*\\(\\s*"
            + parameters + "\\s*\\)\\s*\\{").matcher(source);
    if (!matcher.find()) {
      return null;
    }
    int start = matcher.start();
    int end = closing(source, matcher.end() - 1, '{', '}');
    return end >= 0 && !matcher.find() ? source.substring(start, end + 1) : null;
  }
}

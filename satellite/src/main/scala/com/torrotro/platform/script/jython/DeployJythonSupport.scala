/*
 * Runs Jython scripts and expressions through a javax.script engine by evaluating each library
 * script of a JythonContext and then the requested source, all in one ScriptContext.
 * executeScriptWithVariables builds that context from service bindings, a "context" entry and the
 * caller's variables, and sends script output and errors to the ExecutionContext's raw log. Around
 * each run the context's writers are swapped for shared decorators and restored afterwards.
 * Interpreter thread-local state is cleaned in a finally step. Script failures surface as
 * JythonException, and cleanup failures are attached to it as suppressed.
 */
package com.torrotro.platform.script.jython

import java.io.Writer

import com.torrotro.deployit.plugin.api.flow.ExecutionContext
import com.torrotro.platform.script.jython.XldJythonSupport.{PreprocessExpression, ResultProcessor}
import com.torrotro.xlplatform.script.jython.JythonSugarDiscovery
import grizzled.slf4j.Logging
import javax.script.{ScriptContext, ScriptException}
import org.python.util.PythonInterpreterSupport

trait XldJythonSupport extends Logging {
  val engineInstance = EngineInstance.jython

  /**
    * Executes a integration script with variable bindings.
    */
  def executeScriptWithVariables(scriptPath: String, variables: Map[String, Any],
                                 context: ExecutionContext = new JythonExecutionContext) {
    // Caller variables come last, so on a duplicate key they win over "context" and the service
    // bindings, because Map ++ keeps the right-hand value.
    implicit val scriptContext = createJythonContext(context,
      Bindings.xlDeployApiServices ++ Map("context" -> context) ++ variables)

    executeScript(ScriptSource.byResource(scriptPath))
  }

  private def createJythonContext(executionContext: ExecutionContext, variables: Map[String, Any]): JythonContext =
    // The order of this list is the order in which executeScript evaluates the libraries: the
    // logger lib, then wrapper code for each variable name, then the discovered extension
    // resources.
    JythonContext.withLibrariesAndFactory(
      (Syntactic.loggerLib +: Syntactic.wrapperCodeWithLib(variables.keys)) ++ JythonSugarDiscovery.getExtensionResources(),
      () => {
        val scriptContext = variables.toScriptContext
        scriptContext.setWriter(new ConsumerWriter(executionContext.logOutputRaw))
        scriptContext.setErrorWriter(new ConsumerWriter(executionContext.logErrorRaw))
        scriptContext
      }
    )

  /**
    * Evaluates an expression and returns the result. The expression is assumed to have a return value.
    * @param resultProcessor result processor to call after evaluation; if not provided, returns the value of [javax.script.ScriptEngine#eval()]
    * @param preprocess preprocess the expression before evaluation
    * @param jythonContext execution context required for the script
    * @tparam T type of the return value
    */
  def evaluateExpression[T](expression: String, preprocess: PreprocessExpression = XldJythonSupport.doNotPreprocess,
                              resultProcessor: ResultProcessor = XldJythonSupport.identityResultProcessor)
                             (implicit jythonContext: JythonContext): T = {
    // Rejects null and the empty string before preprocessing runs. A whitespace-only expression
    // still passes.
    require(Option(expression).exists(_.nonEmpty), "Expression must be defined")
    executeScript(ScriptSource.byContent(preprocess(expression)),
      resultProcessor).asInstanceOf[T]
  }

  /**
    * Executes a script with the given context.
    * @param resultProcessor result processor to call after evaluation; if not provided, returns the value of [javax.script.ScriptEngine#eval()]
    * @param jythonContext execution context required for the script
    */
  def executeScript(scriptSource: ScriptSource,
                       resultProcessor: ResultProcessor = XldJythonSupport.identityResultProcessor)
                      (implicit jythonContext: JythonContext): AnyRef = {
    // The library scripts and the main source share this one ScriptContext, so anything the
    // libraries define is visible to the script.
    val scriptContext = jythonContext.buildScriptContext()

    withThreadLocalWriter(scriptContext) {

      val jythonInstance = engineInstance
      // This lets closeEngine tell whether a script error is already propagating. Only
      // JythonException is recorded; any other throwable leaves it null.
      var exception: JythonException = null

      try {
        jythonContext.libraries.foreach { runtimeScript =>
          // resultProcessor also runs on each library result, but those results are discarded.
          // Only the processed value of the final eval is returned.
          executeScript(jythonInstance, runtimeScript, scriptContext, resultProcessor)
        }
        executeScript(jythonInstance, scriptSource, scriptContext, resultProcessor)
      } catch {
        case ex: JythonException =>
          exception = ex
          throw ex
      } finally {
        closeEngine(jythonInstance, exception)
      }
    }
  }

  private def executeScript(jythonInstance: javax.script.ScriptEngine, scriptSource: ScriptSource,
                            scriptContext: ScriptContext, resultProcessor: ResultProcessor): AnyRef = {
    trace(s"Evaluating script\n" + scriptSource.scriptContent)
    try {
      val result = jythonInstance.eval(scriptSource.scriptContent, scriptContext)
      resultProcessor(scriptContext, result)
    } catch {
      case ex: ScriptException =>
        throw JythonException(scriptSource, ex)
    }
  }

  private def closeEngine(jythonInstance: javax.script.ScriptEngine, exception: JythonException) {
    try {
      // Runs on success and on failure. If cleanup throws while a JythonException is propagating,
      // the cleanup error is added as suppressed so the script error stays primary. Otherwise the
      // cleanup error is thrown.
      PythonInterpreterSupport.cleanThreadLocal()
    } catch {
      case closeException: Throwable =>
        if (exception != null) {
          exception.addSuppressed(closeException)
        } else {
          throw closeException
        }
    }
  }

  private def withThreadLocalWriter(scriptContext: ScriptContext)(fn: => AnyRef): AnyRef = {
    addLoggerDecoration(scriptContext)
    try {
      fn
    } finally {
      removeLoggerDecoration(scriptContext)
    }
  }

  private def addLoggerDecoration(scriptContext: ScriptContext): Unit = {
    // A writer that is already a decorator is left unchanged, so the decorator is never registered
    // as its own target. A null writer matches neither typed case and falls to the last one.
    def add(writer: Writer, decorator: ThreadLocalWriterDecorator, setWriter: Writer => Unit): Unit = writer match {
      case _: ThreadLocalWriterDecorator =>
        // no-op
      case w: Writer =>
        decorator.registerWriter(w)
        setWriter(decorator)
      case _ =>
        // no writer to decorate
    }

    add(scriptContext.getWriter, XldJythonSupport.outWriterDecorator, scriptContext.setWriter)
    add(scriptContext.getErrorWriter, XldJythonSupport.errorWriterDecorator, scriptContext.setErrorWriter)
  }

  private def removeLoggerDecoration(scriptContext: ScriptContext): Unit = {
    def remove(writer: Writer, decorator: ThreadLocalWriterDecorator, resetWriter: Writer => Unit): Unit = {
      // Acts only when the current writer is a decorator. It puts back the writer the decorator
      // returns, if that writer is non-null, and then clears the decorator's registration.
      if (writer.isInstanceOf[ThreadLocalWriterDecorator]) {
        Option(decorator.getWriter) foreach resetWriter
        decorator.removeWriter()
      }
    }

    remove(scriptContext.getWriter, XldJythonSupport.outWriterDecorator, scriptContext.setWriter)
    remove(scriptContext.getErrorWriter, XldJythonSupport.errorWriterDecorator, scriptContext.setErrorWriter)
  }
}

object XldJythonSupport {
  type PreprocessExpression = String => String
  type ResultProcessor = (ScriptContext, AnyRef) => AnyRef

  /**
   * There is one pair of instances for every user of the trait. add and remove LoggerDecoration
   * register and clear writers on them around each run.
   */
  val outWriterDecorator = new ThreadLocalWriterDecorator
  val errorWriterDecorator = new ThreadLocalWriterDecorator

  /**
   * These are the defaults for the preprocess and resultProcessor parameters: the expression is
   * passed through unchanged, and eval's value is returned as is.
   */
  private val doNotPreprocess: PreprocessExpression = expr => expr
  private val identityResultProcessor: ResultProcessor = (_, value) => value
}

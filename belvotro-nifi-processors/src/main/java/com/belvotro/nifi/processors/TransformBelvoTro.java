/*
 * A NiFi processor that takes one FlowFile per trigger, reads its whole content and sends it to
 * the configured BelvoTro controller service, along with the input MIME type, a copy of the
 * attributes, the vars mapping, the script and an optional output MIME. On success, the content is
 * replaced with the output bytes, result attributes are added, and the FlowFile goes to success
 * while a clone taken just before the write goes to original. Any exception sends the input
 * FlowFile to failure with an error attribute instead. Configuration is valid only when exactly
 * one of Script Text or Script Resource is set. init fills the descriptor list and relationship
 * set that the two getters return.
 */
package com.belvotro.nifi.processors;

import com.belvotro.TransformResult;
import com.belvotro.nifi.processors.support.BelvoTroNifiSupport;
import com.belvotro.nifi.service.BelvoTroService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.nifi.annotation.behavior.InputRequirement;
import org.apache.nifi.annotation.behavior.ReadsAttribute;
import org.apache.nifi.annotation.behavior.ReadsAttributes;
import org.apache.nifi.annotation.behavior.SideEffectFree;
import org.apache.nifi.annotation.behavior.SupportsBatching;
import org.apache.nifi.annotation.behavior.WritesAttribute;
import org.apache.nifi.annotation.behavior.WritesAttributes;
import org.apache.nifi.annotation.documentation.CapabilityDescription;
import org.apache.nifi.annotation.documentation.Tags;
import org.apache.nifi.components.PropertyDescriptor;
import org.apache.nifi.components.ValidationContext;
import org.apache.nifi.components.ValidationResult;
import org.apache.nifi.components.Validator;
import org.apache.nifi.flowfile.FlowFile;
import org.apache.nifi.flowfile.attributes.CoreAttributes;
import org.apache.nifi.processor.AbstractProcessor;
import org.apache.nifi.processor.ProcessContext;
import org.apache.nifi.processor.ProcessSession;
import org.apache.nifi.processor.ProcessorInitializationContext;
import org.apache.nifi.processor.Relationship;
import org.apache.nifi.processor.exception.ProcessException;

@Tags({"belvotro", "transform", "mapping", "json", "xml", "csv"})
@InputRequirement(InputRequirement.Requirement.INPUT_REQUIRED)
@SideEffectFree
@SupportsBatching
@CapabilityDescription("Transforms FlowFile content using a BelvoTro script executed through the configured BelvoTro Controller Service.")
@ReadsAttributes({
    @ReadsAttribute(attribute = "mime.type", description = "Used as the input MIME type when the Input MIME property is not set."),
    @ReadsAttribute(attribute = "*", description = "All FlowFile attributes are exposed in the BelvoTro attributes and headers documents."),
    @ReadsAttribute(attribute = "mapped attributes", description = "Attributes selected through the Attribute To Vars Mapping property are exposed as BelvoTro vars.")
})
@WritesAttributes({
    @WritesAttribute(attribute = "mime.type", description = "Set to the MIME type of the transformed output document."),
    @WritesAttribute(attribute = "belvotro.output.mime", description = "The MIME type returned by the BelvoTro transform."),
    @WritesAttribute(attribute = "belvotro.script.source", description = "Identifies whether the transform used inline script text or a script resource."),
    @WritesAttribute(attribute = "belvotro.execution.time.ms", description = "Execution time in milliseconds for the transform."),
    @WritesAttribute(attribute = "belvotro.error", description = "Failure message when the transform cannot be executed."),
    @WritesAttribute(attribute = "belvotro.output.property.*", description = "Output document properties returned from the BelvoTro runtime.")
})
public class TransformBelvoTro extends AbstractProcessor {

    public static final String ATTR_SCRIPT_SOURCE = "belvotro.script.source";
    public static final String ATTR_OUTPUT_MIME = "belvotro.output.mime";
    public static final String ATTR_EXECUTION_TIME_MS = "belvotro.execution.time.ms";
    public static final String ATTR_ERROR = "belvotro.error";
    public static final String ATTR_OUTPUT_PROPERTY_PREFIX = "belvotro.output.property.";

    // An unset property arrives as null and passes, but a whitespace-only value such as "  "
    // fails; the explanation is attached only in that failing case.
    static final Validator OPTIONAL_NON_BLANK = (subject, input, context) -> {
        boolean valid = input == null || !input.isBlank();
        ValidationResult.Builder builder = new ValidationResult.Builder()
            .subject(subject)
            .input(input)
            .valid(valid);
        if (!valid) {
            builder.explanation("Value must not be blank");
        }
        return builder.build();
    };

    public static final PropertyDescriptor BELVOTRO_SERVICE = new PropertyDescriptor.Builder()
        .name("belvotro-service")
        .displayName("BelvoTro Service")
        .description("ControllerService that executes BelvoTro transforms through the Java SDK.")
        .required(true)
        .identifiesControllerService(BelvoTroService.class)
        .build();

    public static final PropertyDescriptor SCRIPT_TEXT = new PropertyDescriptor.Builder()
        .name("script-text")
        .displayName("Script Text")
        .description("Inline BelvoTro script text.")
        .required(false)
        .addValidator(OPTIONAL_NON_BLANK)
        .build();

    public static final PropertyDescriptor SCRIPT_RESOURCE = new PropertyDescriptor.Builder()
        .name("script-resource")
        .displayName("Script Resource")
        .description("Script resource location. Supports classpath: and file: prefixes.")
        .required(false)
        .addValidator(OPTIONAL_NON_BLANK)
        .build();

    public static final PropertyDescriptor INPUT_MIME = new PropertyDescriptor.Builder()
        .name("input-mime")
        .displayName("Input MIME")
        .description("Explicit input MIME type. Falls back to the FlowFile mime.type attribute or application/octet-stream.")
        .required(false)
        .addValidator(OPTIONAL_NON_BLANK)
        .build();

    public static final PropertyDescriptor OUTPUT_MIME_OVERRIDE = new PropertyDescriptor.Builder()
        .name("output-mime-override")
        .displayName("Output MIME Override")
        .description("Optional output MIME type override applied before execution.")
        .required(false)
        .addValidator(OPTIONAL_NON_BLANK)
        .build();

    // Validator.VALID accepts any string, so a malformed mapping is not reported when the
    // processor is configured.
    public static final PropertyDescriptor ATTRIBUTE_TO_VARS_MAPPING = new PropertyDescriptor.Builder()
        .name("attribute-to-vars-mapping")
        .displayName("Attribute To Vars Mapping")
        .description("Comma-separated FlowFile attribute mappings exposed as vars. Supports attrName or varName=attrName.")
        .required(false)
        .addValidator(Validator.VALID)
        .build();

    public static final Relationship REL_SUCCESS = new Relationship.Builder()
        .name("success")
        .description("Transformed FlowFiles.")
        .build();

    public static final Relationship REL_FAILURE = new Relationship.Builder()
        .name("failure")
        .description("FlowFiles that failed to transform.")
        .build();

    // Only the success path in onTrigger routes here; a failed transform sends nothing to
    // original.
    public static final Relationship REL_ORIGINAL = new Relationship.Builder()
        .name("original")
        .description("Original FlowFiles preserved before the transform.")
        .build();

    // Both fields are assigned once in init and are read by getSupportedPropertyDescriptors and
    // getRelationships.
    private List<PropertyDescriptor> descriptors;
    private Set<Relationship> relationships;

    @Override
    protected void init(ProcessorInitializationContext context) {
        descriptors = List.of(
            BELVOTRO_SERVICE,
            SCRIPT_TEXT,
            SCRIPT_RESOURCE,
            INPUT_MIME,
            OUTPUT_MIME_OVERRIDE,
            ATTRIBUTE_TO_VARS_MAPPING
        );
        relationships = Set.of(REL_SUCCESS, REL_FAILURE, REL_ORIGINAL);
    }

    @Override
    protected List<PropertyDescriptor> getSupportedPropertyDescriptors() {
        return descriptors;
    }

    @Override
    public Set<Relationship> getRelationships() {
        return relationships;
    }

    @Override
    protected List<ValidationResult> customValidate(ValidationContext validationContext) {
        // The superclass results are copied into a new list so the extra result below can be
        // appended.
        List<ValidationResult> results = new ArrayList<>(super.customValidate(validationContext));
        String scriptText = BelvoTroNifiSupport.trimToNull(validationContext.getProperty(SCRIPT_TEXT).getValue());
        String scriptResource = BelvoTroNifiSupport.trimToNull(validationContext.getProperty(SCRIPT_RESOURCE).getValue());
        // Exactly-one check after trimming: neither set gives true != true and both set gives
        // false != false, so both are invalid; text alone or resource alone gives a mismatch and
        // is valid.
        boolean valid = (scriptText == null) != (scriptResource == null);
        if (!valid) {
            results.add(new ValidationResult.Builder()
                .subject("script-text/script-resource")
                .valid(false)
                .explanation("Exactly one of Script Text or Script Resource must be configured")
                .build());
        }
        return results;
    }

    @Override
    public void onTrigger(ProcessContext context, ProcessSession session) throws ProcessException {
        FlowFile flowFile = session.get();
        // session.get returns null when nothing is queued, so the trigger ends without doing any
        // work.
        if (flowFile == null) {
            return;
        }

        // Timing starts before the service lookup and content read, so the reported execution time
        // includes them as well as the transform itself.
        long startNanos = System.nanoTime();
        // Both are declared outside the try so the catch block can see how far processing got;
        // null means that step was never reached.
        String scriptSource = null;
        FlowFile original = null;

        try {
            BelvoTroService service = context.getProperty(BELVOTRO_SERVICE).asControllerService(BelvoTroService.class);
            String scriptText = context.getProperty(SCRIPT_TEXT).getValue();
            String scriptResource = context.getProperty(SCRIPT_RESOURCE).getValue();
            // Non-blank inline text records the literal "script-text"; otherwise the raw Script
            // Resource value as configured becomes the source attribute.
            scriptSource = BelvoTroNifiSupport.trimToNull(scriptText) != null ? "script-text" : scriptResource;

            // The copy keeps the FlowFile's attribute order and gives the request its own map to
            // work with.
            Map<String, String> attributes = new LinkedHashMap<>(flowFile.getAttributes());
            // The Input MIME property takes precedence over the mime.type attribute, and a blank
            // value is treated as absent; if both are absent, inputMime is passed on as null.
            String inputMime = BelvoTroNifiSupport.trimToNull(context.getProperty(INPUT_MIME).getValue());
            if (inputMime == null) {
                inputMime = BelvoTroNifiSupport.trimToNull(attributes.get("mime.type"));
            }

            // The entire content is held in memory as one array.
            byte[] payload = readContent(session, flowFile);
            // Only inputMime has been trimmed; the mapping, script text, resource and output
            // override are passed exactly as configured.
            TransformResult result = service.transform(BelvoTroNifiSupport.buildRequest(
                payload,
                inputMime,
                attributes,
                context.getProperty(ATTRIBUTE_TO_VARS_MAPPING).getValue(),
                scriptText,
                scriptResource,
                context.getProperty(OUTPUT_MIME_OVERRIDE).getValue()));

            // The clone is taken only after the transform has returned, and a later failure
            // removes it. It is taken before the write, so the original route keeps the
            // pre-transform content and attributes.
            original = session.clone(flowFile);
            // The output bytes replace the old content completely, and the returned reference
            // supersedes flowFile.
            FlowFile transformed = session.write(flowFile, out -> out.write(result.output().bytes()));
            // The result attributes are laid over the existing ones, so mime.type is overwritten
            // while every other input attribute is kept.
            transformed = session.putAllAttributes(transformed, successAttributes(result, scriptSource, startNanos));
            session.transfer(transformed, REL_SUCCESS);
            session.transfer(original, REL_ORIGINAL);
        } catch (Exception error) {
            // The exception is passed as the last argument, after the placeholder values, so the
            // logger records it with its stack trace.
            getLogger().error("Failed to transform FlowFile {} using BelvoTro", flowFile, error);
            if (original != null) {
                // A clone that is neither transferred nor removed would leave the session unable
                // to commit, so it is dropped when a failure follows its creation.
                session.remove(original);
            }
            FlowFile failed = session.putAttribute(flowFile, ATTR_ERROR, error.getMessage());
            // scriptSource is still null when the failure happened before it was set, for example
            // during the controller service lookup.
            if (scriptSource != null) {
                failed = session.putAttribute(failed, ATTR_SCRIPT_SOURCE, scriptSource);
            }
            session.transfer(failed, REL_FAILURE);
        }
    }

    // mime.type and belvotro.output.mime receive the same value from the transform output.
    private static Map<String, String> successAttributes(TransformResult result, String scriptSource, long startNanos) {
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put(CoreAttributes.MIME_TYPE.key(), result.output().mimeType());
        attributes.put(ATTR_OUTPUT_MIME, result.output().mimeType());
        attributes.put(ATTR_SCRIPT_SOURCE, scriptSource);
        // Integer division truncates, so 2,500,000 ns is reported as "2" and anything under one
        // millisecond as "0".
        attributes.put(ATTR_EXECUTION_TIME_MS, Long.toString((System.nanoTime() - startNanos) / 1_000_000L));
        // Each runtime property gets the prefix, so key "encoding" becomes
        // "belvotro.output.property.encoding" and cannot overwrite the fixed attributes above.
        result.output().properties().forEach((key, value) -> attributes.put(ATTR_OUTPUT_PROPERTY_PREFIX + key, value));
        return attributes;
    }

    private static byte[] readContent(ProcessSession session, FlowFile flowFile) {
        // Single-element holder so the read callback can hand back the bytes
        byte[][] content = new byte[1][];
        // readAllBytes drains the whole stream inside the callback and stores the array in the
        // holder.
        session.read(flowFile, input -> content[0] = input.readAllBytes());
        // If the holder was never filled, an empty array is returned so callers always get a
        // non-null payload.
        return content[0] == null ? new byte[0] : content[0];
    }
}

/*
 * Checks the configuration shipped with the build and how Jackson reads the configuration types.
 * The playground build type and the primary color are read from the global facade, while hand-made
 * JSON checks that unknown fields are tolerated, that an incomplete document is rejected, how
 * colors are formatted and how platform names are read and written.
 */
package com.obnerex.community.facade

import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.obnerex.community.app.GlobalServices
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import com.salesforce.obnerex.facade.dsl.v3.Color
import com.salesforce.obnerex.facade.dsl.v3.facade.Platform
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FacadeConfigTest {

    @Test
    fun shippedConfigIsReadAndConfigRulesHold() {
        val facade = GlobalServices.facade
        assertEquals(BuildTypeX.Playground, facade.buildTypeX)
        assertEquals(Color(0x0B, 0x5C, 0xAB), facade.features.branding.primaryColor)

        val mapper = jacksonObjectMapper()
        val branding = """{"primaryColor":"#000000","splashColor":"#FFFFFF","logo":{},"appIcon":{},"pushIcon":{}}"""
        val features = """{"auth":{},"ailtn":{},"push":{},"crashes":{},"branding":$branding"""
        val read = mapper.readValue<AndroidFacade3>(
            """{"public":{"name":"A","unknown":1},"buildType":"Publisher","extra":[],"features":$features}}"""
        )
        assertEquals(BuildTypeX.Playground, read.buildTypeX)
        // A document whose features hold only auth, and which has no buildType, cannot be mapped
        // and throws JsonMappingException.
        assertThrows(JsonMappingException::class.java) {
            mapper.readValue<AndroidFacade3>("""{"public":{"name":"A"},"features":{"auth":{}}}""")
        }
        assertEquals("#0B5CAB", Color("#0b5cab").toString())
        // Platform names are read without regard to case but written in lower case in declaration
        // order, so android comes before ios.
        assertEquals(listOf(Platform.Ios, Platform.Android), mapper.readValue<List<Platform>>("""["ios","Android"]"""))
        assertEquals("""["android","ios"]""", mapper.writeValueAsString(Platform.values()))
    }
}
